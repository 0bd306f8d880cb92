// Stand-in for the Bukkit API: an entity in a world, which may ride another one.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A concrete class here, where Bukkit's Entity is an interface; the persistence, invulnerability
 * and name-visibility settings are ignored.
 */
public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    protected Location location;
    private boolean valid = true;
    private Entity vehicle;
    private String customName;

    public Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    /** A rider stands where its vehicle stands. */
    public Location getLocation() {
        return vehicle != null ? vehicle.getLocation() : location.clone();
    }

    public World getWorld() {
        return getLocation().getWorld();
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        leaveVehicle();
        valid = false;
        location.getWorld().removeEntity(this);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passenger.vehicle != null) {
            return false;
        }
        passenger.vehicle = this;
        return true;
    }

    public boolean leaveVehicle() {
        if (vehicle == null) {
            return false;
        }
        location = vehicle.getLocation();
        vehicle = null;
        return true;
    }

    public void setPersistent(boolean persistent) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean visible) {
    }
}
