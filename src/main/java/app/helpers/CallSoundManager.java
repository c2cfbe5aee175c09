/*
 * Plays call and chat sounds and drives vibration: a looping ringtone with a vibration pattern for
 * incoming calls, a looping ringback tone for outgoing calls, a one-shot message sound, and a
 * short alert buzz. It also owns an AudioSupport session and forwards that session's audio device
 * changes to one PlaybackListener. startRinging saves the audio mode and speakerphone state that
 * stopAll later restores, and startSession pairs with stopSession. Each player field is released
 * and cleared by its own stop path.
 */
package app.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.milatro.stringeex.R;

import java.util.Set;

import audio.AudioSupport;

/**
 * Every public method hands its work to ChatUtils.runOnMainThread instead of touching
 * fields directly, so all player, vibrator and session state changes pass through that helper.
 */
public class CallSoundManager {

    public interface PlaybackListener {
        void onEvent(AudioSupport.AudioDevice vendor);
    }

    /**
     * Shared instance, built on the first getInstance call with that call's context; contexts
     * passed to later calls are ignored.
     */
    private static CallSoundManager instance;

    private MediaPlayer ringtonePlayer;
    private MediaPlayer ringbackPlayer;
    private MediaPlayer messagePlayer;

    /**
     * Created lazily by startSession and dropped by stopSession, so setSpeakerphoneOn does nothing
     * outside a session.
     */
    private AudioSupport audioSession;
    private PlaybackListener listener;
    private Vibrator vibrator;
    /**
     * Used only by vibrateOnce and kept apart from vibrator, so stopAll's cancel does not touch
     * the single alert buzz.
     */
    private Vibrator vibratorForAlert;
    private AudioManager audioManager;
    private Uri ringtoneUri;
    private Uri messageUri;
    private Uri ringbackUri;
    private Context context;

    private boolean previousSpeakerphoneOn;
    private int previousAudioMode;

    public static CallSoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallSoundManager(context);
        }
        return instance;
    }

    /**
     * The ringtone URI is the system default ringtone at construction time; the message and
     * ringback URIs point at raw resources bundled in this app's package.
     */
    public CallSoundManager(Context context) {
        this.context = context;
        this.ringtoneUri = Uri.parse(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        this.messageUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message);
        this.ringbackUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ringback);
    }

    public void playRingback() {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ringbackPlayer = new MediaPlayer();
                ringbackPlayer.setOnPreparedListener(mediaPlayer -> ringbackPlayer.start());
                ringbackPlayer.setLooping(true);
                ringbackPlayer.setAudioStreamType(AudioManager.MODE_NORMAL);
                try {
                    ringbackPlayer.setDataSource(context, ringbackUri);
                    // prepareAsync returns at once; playback begins only in the prepared listener,
                    // and looping keeps it going until stopRingback releases the player.
                    ringbackPlayer.prepareAsync();
                } catch (Exception e) {
                    if (ringbackPlayer != null) {
                        ringbackPlayer.release();
                        ringbackPlayer = null;
                    }
                }

            }
        });
    }

    public void vibrateOnce() {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                vibratorForAlert = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // One 500 ms vibration with no repeat, so nothing needs to cancel it.
                vibratorForAlert.vibrate(500);
            }
        });
    }

    public void setListener(final PlaybackListener listener) {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CallSoundManager.this.listener = listener;
            }
        });
    }

    /** Turns the speakerphone on (true) or off: the call screens pass their speaker state here. */
    public void setSpeakerphoneOn(final boolean on) {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (audioSession != null) {
                    audioSession.setSpeakerphoneOn(on);
                }
            }
        });
    }

    public void startSession() {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An existing session is reused, so a repeated startSession calls start again on
                // the same object instead of creating another.
                if (audioSession == null) {
                    audioSession = AudioSupport.create(context);
                }
                audioSession.start(new AudioSupport.DeviceListener() {
                    @Override
                    public void onAudioDeviceChanged(AudioSupport.AudioDevice device, Set<AudioSupport.AudioDevice> audioDevices) {
                        // Only the newly selected device is passed on; the set of available
                        // devices is dropped. listener is read when the change arrives, so
                        // setListener must have run by then.
                        listener.onEvent(device);
                    }
                });
            }
        });

    }

    public void startRinging() {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // remember the current audio state so stopAll() can restore it
                previousAudioMode = audioManager.getMode();
                previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();

                // Ring mode and speakerphone are switched on before the player is created, and
                // they stay that way until stopAll restores the saved values.
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                audioManager.setSpeakerphoneOn(true);

                boolean isHeadsetPlugged = audioManager.isWiredHeadsetOn();
                // Ringer mode decides the outputs: normal gives sound and vibration, vibrate-only
                // gives vibration alone, and silent gives neither.
                boolean isRinging = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
                boolean isVibrate = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;

                if (isRinging) {
                    ringtonePlayer = new MediaPlayer();
                    ringtonePlayer.setOnPreparedListener(mediaPlayer -> ringtonePlayer.start());
                    ringtonePlayer.setLooping(true);
                    // Without a wired headset the ringtone goes to STREAM_RING, so the device's
                    // ringer volume applies.
                    if (isHeadsetPlugged) {
                        ringtonePlayer.setAudioStreamType(AudioManager.MODE_NORMAL);
                    } else {
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    }
                    try {
                        ringtonePlayer.setDataSource(context, ringtoneUri);
                        ringtonePlayer.prepareAsync();
                    } catch (Exception e) {
                        if (ringtonePlayer != null) {
                            ringtonePlayer.release();
                            ringtonePlayer = null;
                        }
                    }
                }

                if (isVibrate) {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // No initial delay, 350 ms on, then 500 ms off; repeat index 0 loops the
                    // pattern from the start until stopAll cancels it.
                    long[] vibratePattern = {0, 350, 500};
                    vibrator.vibrate(vibratePattern, 0);
                }
            }
        });

    }

    public void stopSession() {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (audioSession != null) {
                    audioSession.stop();
                    audioSession = null;
                }
            }
        });

    }

    /**
     * Handles only ringing state; ringback, message playback and the audio session each have their
     * own stop method.
     */
    public void stopAll() {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Restoring only when audioManager is set ties this to a prior startRinging, and
                // clearing the field afterwards stops a second stopAll from restoring again.
                if (audioManager != null) {
                    audioManager.setMode(previousAudioMode);
                    audioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
                    audioManager = null;
                }

                if (ringtonePlayer != null) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                }

                if (vibrator != null) {
                    vibrator.cancel();
                    vibrator = null;
                }
            }
        });
    }

    public void stopRingback() {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ringbackPlayer != null) {
                    ringbackPlayer.release();
                    ringbackPlayer = null;
                }
            }
        });
    }

    public void playMessage(final Runnable callback) {
        ChatUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                messagePlayer = new MediaPlayer();
                messagePlayer.setOnPreparedListener(mp -> messagePlayer.start());
                messagePlayer.setLooping(false);
                messagePlayer.setAudioStreamType(AudioManager.MODE_NORMAL);
                try {
                    messagePlayer.setDataSource(context, messageUri);
                    messagePlayer.prepareAsync();
                    // The completion listener releases the finished player and clears the field
                    // only if no later playMessage has replaced it. It then posts callback to the
                    // main thread. If the source fails to load, callback is never run.
                    messagePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            if (messagePlayer == mp) {
                                messagePlayer = null;
                            }
                            ChatUtils.runOnMainThread(callback);
                        }
                    });
                } catch (Exception e) {
                    if (messagePlayer != null) {
                        messagePlayer.release();
                        messagePlayer = null;
                    }
                }

            }
        });
    }

}
