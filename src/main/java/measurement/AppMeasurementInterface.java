/*
 * Declares the measurement operations an implementation must supply: logging events, reading and
 * setting user and conditional user properties, clearing conditional properties, reporting the app
 * and instance ids and the current screen name and class, generating event ids and unregistering
 * listeners.
 */
package measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AppMeasurementInterface {

    Map<String, Object> getUserProperties(String eventName, String packageName, boolean variant);
    void logEvent(String eventName, String packageName, Bundle bundle);
    List<Bundle> getConditionalUserProperties(String subString, String endSubString);
    String getGmpAppId();
    int getMaxUserProperties(String formatName);
    String getAppInstanceId();
    long generateEventId();
    void setConditionalUserProperty(Bundle bundle);
    String getCurrentScreenName();
    String getCurrentScreenClass();
    void setUserProperty(String eventName,String packageName,Bundle bundle);
    void clearConditionalUserProperty(String text);
    void unregisterListener(String listener);
}
