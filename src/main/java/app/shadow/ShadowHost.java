/*
 * Lets callers set padding and background and check whether it's ready.
 */
package app.shadow;

import android.graphics.drawable.Drawable;

public interface ShadowHost {

    void setPadding(int left, int top, int right, int bottom);

    void setBackground(Drawable background);

    boolean isReady();
}
