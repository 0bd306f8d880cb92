/*
 * Handles /msg for players. It checks the sender type and permission, then resolves the first
 * argument to an online player. The remaining words are joined into the message text, and both
 * players go to the private message manager, which does the delivery and reports any error.
 */
package me.s0nd3r.sechat.commands;

import java.util.Arrays;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.utils.PlayerUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MsgCommand implements CommandExecutor {
    private final SeChatPlugin plugin;

    public MsgCommand(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only", "&cThis command is only available to players.");
            return true;
        }
        if (!player.hasPermission("sechat.pm")) {
            plugin.getMessages().send(player, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        // A target name and at least one word are needed, so "/msg Steve" alone shows the usage.
        if (args.length < 2) {
            plugin.getMessages().send(player, "private-messages.usage", "&cUsage: /msg <player> <message>");
            return true;
        }

        Player target = PlayerUtil.findPlayer(args[0]);
        // The lookup may give null, and a player it does find is also checked for being online.
        if (target == null || !target.isOnline()) {
            plugin.getMessages().send(player, "errors.player-not-found", "&cPlayer not found.");
            return true;
        }

        // As in ReplyCommand, send() returns null or a blank string on success, or else an error
        // text that is sent to the player as-is.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        String error = plugin.getPrivateMessageManager().send(player, target, message);
        if (error != null && !error.isBlank()) {
            player.sendMessage(error);
        }
        // Every path returns true, so Bukkit never prints the command's own usage line.
        return true;
    }
}
