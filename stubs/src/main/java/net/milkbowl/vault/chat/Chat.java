// Stand-in for Vault's chat API: the two members the plug-in calls; the host registers a subclass.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

/**
 * A chat provider found through the services manager. It gives a player's prefix and suffix.
 */
public abstract class Chat {

    public abstract String getPlayerPrefix(Player player);

    public abstract String getPlayerSuffix(Player player);
}
