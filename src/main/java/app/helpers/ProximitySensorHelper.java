/*
 * Turns the screen off while something is close to the proximity sensor, typically during a call,
 * and can lift the keyguard. enable registers this class as the sensor listener and acquires a
 * proximity screen-off wake lock. onSensorChanged then holds or releases that lock as readings
 * arrive. release undoes the listener, the held wake lock and the keyguard change, and drops the
 * shared instance so the next getInstance builds a fresh one.
 */
package app.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Field;

@SuppressWarnings("deprecation") public class ProximitySensorHelper
    implements SensorEventListener {
  /**
   * A shared instance keeps the context it was first created with until release clears it.
   */
  private static ProximitySensorHelper instance;

  private Context context;

  private SensorManager sensorManager;
  private Sensor proximitySensor;

  private PowerManager powerManager;
  private PowerManager.WakeLock wakeLock;
  private KeyguardManager.KeyguardLock keyguardLock;

  public ProximitySensorHelper(Context context) {
    this.context = context;
  }

  public static ProximitySensorHelper getInstance(Context context) {
    if (instance == null) instance = new ProximitySensorHelper(context);
    return instance;
  }

  /**
   * The wake lock is acquired right away, before any sensor reading, and the tag names it for the
   * system.
   */
  public void enable(String tag) {
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    // Below API 21 the flag is read from PowerManager by reflection. If that fails, the
    // compiled-in constant is kept.
    if (Build.VERSION.SDK_INT < 21) {
      try {
        Field wakeLockField = PowerManager.class
            .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
        wakeLockFlag = wakeLockField.getInt(null);
      } catch (Exception e) {
        // ignored
      }
    }
    wakeLock = powerManager.newWakeLock(wakeLockFlag, tag);
    wakeLock.acquire();
  }

  public void disableKeyguard() {
    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    // Uses the deprecated KeyguardLock API. release turns the keyguard back on.
    keyguardLock = keyguardManager.newKeyguardLock("keyguard");
    keyguardLock.disableKeyguard();
  }

  /**
   * Order matters: the listener goes first, so no sensor event can re-acquire the wake lock after
   * it is released.
   */
  public void release() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
      sensorManager = null;
    }
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
      wakeLock = null;
    }
    if (keyguardLock != null) {
        keyguardLock.reenableKeyguard();
        keyguardLock = null;
    }
    // Clearing the instance makes the next getInstance build a new helper with that call's
    // context.
    if (instance != null) instance = null;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // ignored
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // A reading of exactly 0 counts as near. Any other distance, such as a sensor's maximum range,
    // releases the lock so the screen can come back.
    if (event.values[0] == 0) {
      // An object is close to the sensor: hold the proximity wake lock so the screen turns off
      if (wakeLock != null && !wakeLock.isHeld()) {
        wakeLock.acquire();
      }
    } else {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }
}
