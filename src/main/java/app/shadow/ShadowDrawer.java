package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Draws linear and radial shadows as alpha gradients of a single shadow color.
 */
public class ShadowDrawer {

    /**
     * Shared by every instance, because the arrays are static. Only the color and radial-stop
     * arrays are rewritten on each draw.
     */
    private static final float[]
            linearStops = {0, 0.5f, 1};
    private static final int[]
            linearColors = new int[3],
            radialColors = new int [4];

    /**
     * Entries 1 and 2 are recomputed on every radial draw. Entries 0 and 1 bound a transparent
     * center, so no shadow appears inside the shape's edge.
     */
    private static final float[] radialStops = {0, 0, 0.5f, 1};
    private final Path arcPath = new Path();
    private final Paint shadowPaint = new Paint();
    private final Paint linearPaint;
    private final Paint radialPaint;
    private int
            startShadowColor,
            midShadowColor,
            endShadowColor;
    /**
     * Color 0 means zero alpha, so this paint is fully transparent.
     */
    private Paint clearPaint = new Paint();

    /**
     * radialPaint must be configured before linearPaint copies it, so both share dither and fill
     * style.
     */
    public ShadowDrawer(int shadowColor) {
        setShadowColor(shadowColor);
        this.clearPaint.setColor(0);
        this.radialPaint = new Paint(Paint.DITHER_FLAG);
        this.radialPaint.setStyle(Paint.Style.FILL);
        this.linearPaint = new Paint(radialPaint);
    }

    /**
     * Default constructor.
     * Defaults shadow color to black
     */
    public ShadowDrawer() {
        this(0xFF000000);
    }

    /**
     * Draw a radial shadow on a canvas
     * @param c Canvas to draw on
     * @param canvasTransform The canvas transformation matrix
     * @param bounds The bounds to draw on
     * @param shadowExtent The width of the shadow
     * @param startAngle The start angle of the element
     * @param sweepAngle The angle this element subtends at the center
     */
    public void drawRadialShadow(Canvas c, Matrix canvasTransform, RectF bounds, int shadowExtent, float startAngle, float sweepAngle) {
        // A negative sweep reverses the color order and skips the arc path, the outward inset and
        // the clip.
        boolean isReversed = sweepAngle < 0;
        if (isReversed) {
            radialColors[0] = 0;
            radialColors[1] = endShadowColor;
            radialColors[2] = midShadowColor;
            radialColors[3] = startShadowColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(bounds.centerX(), bounds.centerY());
            arcPath.arcTo(bounds, startAngle, sweepAngle);
            arcPath.close();
            // Grows the caller's RectF by shadowExtent on every side, so the change is visible to
            // the caller after return.
            bounds.inset(-shadowExtent, -shadowExtent);
            radialColors[0] = 0x00000000;
            radialColors[1] = startShadowColor;
            radialColors[2] = midShadowColor;
            radialColors[3] = endShadowColor;
        }
        float radius = bounds.width() / 2;
        // Returns before any drawing when the width is zero or negative. This also keeps the
        // divisions below finite. On the forward path, bounds has already been inset by then.
        if (radius <= 0) return;
        // Example: a width of 200 gives radius 100. With shadowExtent 20, stop 1 is 0.8 and stop 2
        // is 0.9, so the shadow fills the outer 20 px.
        radialStops[1] = 1f - (shadowExtent / radius);
        radialStops[2] = radialStops[1] + (1f - radialStops[1]) / 2;
        RadialGradient shader = new RadialGradient(
                bounds.centerX(), bounds.centerY(), radius,
                radialColors, radialStops,
                Shader.TileMode.CLAMP
        );
        radialPaint.setShader(shader);
        c.save();
        c.concat(canvasTransform);
        // Stretches the circular gradient to the bounds' aspect. For 200x100 bounds the y factor
        // is 0.5.
        c.scale(1, bounds.height() / bounds.width());
        if (!isReversed)  {
            // arcPath was built from the bounds before the inset, so the shadow is drawn only
            // outside the shape itself.
            c.clipPath(arcPath, Region.Op.DIFFERENCE);
            c.drawPath(arcPath, clearPaint);
        }
        // useCenter=true draws a filled wedge from the center, not just a stroke.
        c.drawArc(bounds, startAngle, sweepAngle, true, radialPaint);
        c.restore();
    }

    /**
     * Draw a linear shadow on a canvas
     * @param c Canvas to draw on
     * @param canvasTransform The canvas transformation matrix
     * @param bounds The bounds to draw on
     * @param shadowExtent The width of the shadow
     */
    public void drawLinearShadow(Canvas c, Matrix canvasTransform, RectF bounds, int shadowExtent) {
        // Together with the offset, this moves only the top edge up by shadowExtent. Example: top
        // 100, bottom 110, extent 20 gives top 80, bottom 110. The caller's RectF is changed.
        bounds.bottom += shadowExtent;
        bounds.offset(0, -shadowExtent);
        // The gradient runs from the top (end color) to the bottom (start color), so the shadow is
        // strongest at the original bottom edge.
        linearColors[0] = endShadowColor;
        linearColors[1] = midShadowColor;
        linearColors[2] = startShadowColor;
        LinearGradient shader = new LinearGradient(
                bounds.left, bounds.top, bounds.left, bounds.bottom,
                linearColors, linearStops, Shader.TileMode.CLAMP
        );
        linearPaint.setShader(shader);
        c.save();
        c.concat(canvasTransform);
        c.drawRect(bounds, linearPaint);
        c.restore();
    }

    /**
     * Returns the paint set to the start color of the shadow
     * @return the shadow paint
     */
    public Paint getShadowPaint() {
        // Always the same instance, so later setShadowColor calls change its color.
        return shadowPaint;
    }

    /**
     * Set shadow color for this drawer
     * @param shadowColor The color for the shadow
     */
    public void setShadowColor(int shadowColor) {
        // All three shades come from one color with a decreasing second argument. Only the start
        // shade is applied to shadowPaint.
        startShadowColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        midShadowColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        endShadowColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        shadowPaint.setColor(startShadowColor);
    }
}
