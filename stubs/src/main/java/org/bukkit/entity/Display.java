// Stand-in for the Bukkit API: a display entity; its rendering settings are accepted and kept.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    private Billboard billboard = Billboard.FIXED;
    private Transformation transformation;

    public enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public Display(EntityType type, Location location) {
        super(UUID.randomUUID(), type, location);
    }

    public Billboard getBillboard() {
        return billboard;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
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
