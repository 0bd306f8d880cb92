// Stand-in for the Bukkit API: an armor stand; only its name is shown.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ArmorStand extends Entity {

    public ArmorStand(Location location) {
        super(UUID.randomUUID(), EntityType.ARMOR_STAND, location);
    }

    public void setVisible(boolean visible) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setCanPickupItems(boolean pickup) {
    }

    public void setMarker(boolean marker) {
    }

    public void setSmall(boolean small) {
    }

    public void setCollidable(boolean collidable) {
    }
}
