/*
 * Lets a player switch receiving private messages on or off. After the player-only and permission
 * checks, it flips the state kept by the private message manager under the player's UUID. It then
 * confirms the new state with one of two message keys.
 */
package me.s0nd3r.sechat.commands;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MsgToggleCommand implements CommandExecutor {
    private final SeChatPlugin plugin;

    public MsgToggleCommand(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only", "&cThis command is only available to players.");
            return true;
        }
        if (!player.hasPermission("sechat.pm.toggle")) {
            plugin.getMessages().send(player, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }

        // toggleMessages returns the new state: true means messages are now off.
        boolean disabled = plugin.getPrivateMessageManager().toggleMessages(player.getUniqueId());
        // The key and the fallback are picked from the same flag, so the confirmation matches the
        // state just stored.
        plugin.getMessages().send(player,
                disabled ? "private-messages.toggle-disabled" : "private-messages.toggle-enabled",
                disabled ? "&eYou no longer receive private messages." : "&aYou receive private messages again.");
        return true;
    }
}
