package me.s0nd3r.sechat.managers;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds one shown hologram: the entities that make it up, its mode, the scheduled task that
 * removes it, and the formatted message. The list is stored as given.
 */
final class ActiveHologram {

    private final List<Entity> entities;
    private final HologramMode mode;
    private final BukkitTask removeTask;
    private final String formattedMessage;

    ActiveHologram(List<Entity> entities, HologramMode mode, BukkitTask removeTask, String formattedMessage) {
        this.entities = entities;
        this.mode = mode;
        this.removeTask = removeTask;
        this.formattedMessage = formattedMessage;
    }

    public List<Entity> entities() {
        return entities;
    }

    public HologramMode mode() {
        return mode;
    }

    public BukkitTask removeTask() {
        return removeTask;
    }

    public String formattedMessage() {
        return formattedMessage;
    }
}
