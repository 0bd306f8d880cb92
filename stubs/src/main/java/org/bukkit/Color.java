// Stand-in for the Bukkit API: an ARGB colour.
package org.bukkit;

/**
 * Unlike Bukkit's Color, this stub lacks getters and equals; equal-part colours compare unequal.
 */
public final class Color {
    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int part : new int[]{alpha, red, green, blue}) {
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Colour part out of range: " + part);
            }
        }
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }
}
