// Stand-in for the Bukkit API: a player writes a sign.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/**
 * Unlike Bukkit, this event has no block or sign side.
 */
public class SignChangeEvent extends CancellableEvent {
    private final Player player;
    private final String[] lines;

    public SignChangeEvent(Player player, String[] lines) {
        this.player = player;
        this.lines = lines.clone();
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Returns a copy, whereas Bukkit returns the array itself, so change lines only through
     * setLine.
     */
    public String[] getLines() {
        return lines.clone();
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }
}
