// Stand-in for the Bukkit API: a player event that can be cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public abstract class CancellablePlayerEvent extends CancellableEvent {
    private final Player player;

    protected CancellablePlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
