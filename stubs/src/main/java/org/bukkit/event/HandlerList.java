// Stand-in for the Bukkit API.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    /**
     * Unlike Bukkit, where each event class holds its own instance, this class cannot be created.
     */
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}
