/*
 * Cycles through a list of ARGB integers by index, with a shared default of five colors.
 */
package app.helpers;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorPalette {

    public static ColorPalette DEFAULT = of(
            Arrays.asList(
                    0xFF00BE90,
                    0xFFF05282,
                    0xFF4183D1,
                    0xFF7759B3,
                    0xFFFEBA4D
                    ));
    private final List<Integer> colors;

    private ColorPalette(final List<Integer> colorRepresentations) {
        colors = colorRepresentations;
        // a seeded generator is created here but never kept
        new Random(System.currentTimeMillis());
    }

    public static ColorPalette of(final List<Integer> colorRepresentations) {
        return new ColorPalette(colorRepresentations);
    }

    /**
     * The index wraps by remainder, so with the five default colors idx 7 picks position 2. A
     * negative idx gives a negative remainder, and an empty list divides by zero, so both throw.
     */
    public int getColor(int idx) {
        return colors.get(idx % colors.size());
    }

}
