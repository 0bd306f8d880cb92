// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Holds no inventory, unlike Bukkit's.
 */
public abstract class HumanEntity extends Entity {

    protected HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, EntityType.PLAYER, location);
    }

    public abstract String getName();
}
