package measurement;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.gms.common.internal.StringResourceValueReader;

public final class AppIdUtils {

    /**
     * Reads the "google_app_id" string resource. Returns {@code null} if the resource isn't found.
     */
    @Deprecated
    public static String getGoogleAppIdLegacy(Context context, String packageName) {
        try {
            return new StringResourceValueReader(context).getString("google_app_id");
        } catch (Resources.NotFoundException ignored) {
            return null;
        }
    }

    /**
     * Reads the "google_app_id" string resource from the given resource package, or from
     * {@link ResourceUtils#getAppPackageName(Context)} when none is given. Returns {@code null}
     * if the resource isn't found.
     */
    public static String getGoogleAppId(Context context, String packageName, String googleAppId) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(context);
        Resources resources = context.getResources();
        // Despite its name, googleAppId here is a resource package name. Null or empty falls back
        // to getAppPackageName, and any other value is used as the package directly.
        return ResourceUtils.getStringResource(
                "google_app_id",
                resources,
                TextUtils.isEmpty(googleAppId) ? ResourceUtils.getAppPackageName(context) : googleAppId);
    }


    /**
     * Looks for {@code target} in {@code keys}, finds the position of the match in {@code keys} and
     * returns the value at the same position in {@code values}.
     *
     * @param packageName a String containing the name of the target.
     * @param keys an array of String containing the keys to search in.
     * @param anchorPackageName an array of String containing the values to return.
     * @return a String.
     */
    public static String findMatchingValue(String packageName, String[] keys, String[] anchorPackageName) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(keys);
        com.google.android.gms.common.internal.Preconditions.checkNotNull(anchorPackageName);
        int targetIndex;
        // Only the first min(keys.length, values.length) pairs are searched. For example, with 3
        // keys and 2 values, the third key is never compared.
        for (int i = 0; i < (targetIndex = Math.min(keys.length, anchorPackageName.length)); ++i) {
            // A null target matches a null key. With duplicate keys, the first match wins.
            if (packageName == null && keys[i] == null || packageName != null && packageName.equals(keys[i])) {
                return anchorPackageName[i];
            }
        }
        // Null means no match, but a matched null value also returns null, so the two cases look
        // the same.
        return null;
    }
}
