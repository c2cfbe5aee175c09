package measurement;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.R;

public final class ResourceUtils {

    /**
     * Gets the package that holds the library's string resources, or the context's own package
     * name if that resource cannot be found.
     *
     * @see Context#getPackageName()
     */
    public static String getAppPackageName(Context context) {
        try {
            // Resolving the package through a known resource finds the library's strings even when
            // they live under a package other than the context's own.
            return context.getResources().getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException e) {
            return context.getPackageName();
        }
    }

    /**
     * Gets the value of a string resource, or {@code null} if the resource was not found.
     *
     * @param key a String containing the resource key.
     * @param resources a Resources from which to retrieve the value.
     * @param packageName a String containing the package name of the string resource.
     * @return a String resource value, or {@code null} if the resource was not found.
     */
    public static final String getStringResource(
            String key, Resources resources, String packageName) {

        // getIdentifier returns 0 when no such resource exists, so 0 is the only "missing" value
        // checked before reading.
        int resourceId = resources.getIdentifier(key, "string", packageName);

        if (resourceId != 0) {
            try {
                return resources.getString(resourceId);
            } catch (Resources.NotFoundException ignored) {
                // Do nothing
            }
        }
        // Reached both for an unknown identifier and for a lookup that fails after resolving.
        return null;
    }
}
