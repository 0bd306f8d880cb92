// Stand-in for the Bukkit API: a display entity; its rendering settings are accepted; nothing here reads them.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard {
        CENTER
    }

    public Display(EntityType type, Location location) {
        super(UUID.randomUUID(), type, location);
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setTransformation(Transformation transformation) {
    }

    public void setInterpolationDelay(int ticks) {
    }

    public void setInterpolationDuration(int ticks) {
    }

    public void setTeleportDuration(int ticks) {
    }

    public void setViewRange(float range) {
    }
}
