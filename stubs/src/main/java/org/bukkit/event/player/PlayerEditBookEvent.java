// Stand-in for the Bukkit API: a player signs or edits a book.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends CancellablePlayerEvent {
    private BookMeta newBookMeta;

    public PlayerEditBookEvent(Player player, BookMeta newBookMeta) {
        super(player);
        this.newBookMeta = newBookMeta;
    }

    /** A copy, as on a server: changes count only once handed back. */
    public BookMeta getNewBookMeta() {
        return newBookMeta.clone();
    }

    public void setNewBookMeta(BookMeta meta) {
        this.newBookMeta = meta.clone();
    }
}
