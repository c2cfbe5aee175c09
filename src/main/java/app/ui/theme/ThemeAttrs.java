/*
 * Resolves theme attributes to color ints and blends colors for views. resolveAttr falls back to a
 * default when the attribute is missing; the view variants without a default resolve through
 * resolveOrThrow. The blend helpers scale an overlay's alpha and composite it over a background.
 */
package app.ui.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeAttrs {

    public static int resolveAttr(Context context, int attrId, int defaultColor) {
        TypedValue tv = MaterialAttributes.resolve(context, attrId);
        if (tv != null) {
            // For a color attribute, data holds the resolved ARGB int.
            return tv.data;
        }
        return defaultColor;
    }

    public static int resolveNamedColor(Context context, int resId, String namedColorAttr) {
        return MaterialAttributes.resolveOrThrow(context, resId, namedColorAttr);
    }

    public static int resolveViewAttr(View view, int attrId) {
        return MaterialAttributes.resolveOrThrow(view, attrId);
    }

    public static int resolveViewAttrWithDefault(View view, int attrId, int defaultColor) {
        return resolveAttr(view.getContext(), attrId, defaultColor);
    }

    public static int compositeColors(int background, int foreground) {
        // ColorUtils takes the foreground first, so the arguments are swapped to keep the
        // background-first order used in this class.
        return ColorUtils.compositeColors(foreground, background);
    }

    public static int blendWithAlpha(int background, int overlayColor, float opacity) {
        // Opacity scales the overlay's own alpha: alpha 255 at opacity 0.5 becomes round(127.5) =
        // 128.
        int foreground = ColorUtils.setAlphaComponent(overlayColor,
                Math.round(opacity * Color.alpha(overlayColor)));
        return compositeColors(background, foreground);
    }

    public static int blendViewAttrs(View view, int background, int overlay, float opacity) {
        // Both colors are resolved from the view's theme, then the overlay is blended over the
        // background.
        return blendWithAlpha(resolveViewAttr(view, background),
                resolveViewAttr(view, overlay), opacity);
    }
}
