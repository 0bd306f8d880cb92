// Stand-in for the Bukkit API: a floating text.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;

/**
 * The appearance setters below have empty bodies in this stub; on Bukkit they change how the text
 * is drawn.
 */
public class TextDisplay extends Display {
    private String text;

    public enum TextAlignment {
        CENTER
    }

    public TextDisplay(Location location) {
        super(EntityType.TEXT_DISPLAY, location);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(Color color) {
    }

    public void setAlignment(TextAlignment alignment) {
    }

    public void setShadowed(boolean shadowed) {
    }

    public void setSeeThrough(boolean seeThrough) {
    }

    public void setDefaultBackground(boolean defaultBackground) {
    }
}
