/*
 * Handles /ignore, and the same executor also handles an alias labelled unignore, to change
 * whether the sender ignores another online player. The target is resolved by name, must be online
 * and must not be the sender; the ignore state itself lives in PrivateMessageManager. Under the
 * unignore label the command only removes an existing entry, and under any other label it toggles.
 * The returned boolean picks between the added and removed messages. Tab completion offers online
 * player names for the first argument.
 */
package me.s0nd3r.sechat.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.utils.PlayerUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class IgnoreCommand implements CommandExecutor, TabCompleter {
    private final SeChatPlugin plugin;

    public IgnoreCommand(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can use this command, because the ignore list is keyed by the sender's
        // UUID.
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only", "&cThis command is only available to players.");
            return true;
        }
        if (!player.hasPermission("sechat.ignore")) {
            plugin.getMessages().send(player, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        if (args.length == 0) {
            plugin.getMessages().send(player, "ignore.usage", "&cИспользование: /ignore <игрок>");
            return true;
        }

        // Only online players are accepted, so an offline name is reported as not found.
        Player target = PlayerUtil.findPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            plugin.getMessages().send(player, "errors.player-not-found", "&cPlayer not found.");
            return true;
        }
        // Comparison is by UUID rather than name.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.getMessages().send(player, "ignore.self", "&cНельзя игнорировать самого себя.");
            return true;
        }

        // The label decides the mode: unignore removes only, while /ignore or any other label
        // toggles.
        boolean removeOnly = "unignore".equalsIgnoreCase(label);
        boolean currentlyIgnored = plugin.getPrivateMessageManager().isIgnoring(player.getUniqueId(), target.getUniqueId());
        // Unignoring someone who is not ignored reports that and changes nothing.
        if (removeOnly && !currentlyIgnored) {
            plugin.getMessages().send(player, "ignore.not-ignored", "&eИгрок &f{player} &eне находится в игноре.", "{player}", target.getName());
            return true;
        }

        // ignored is true when the added message should be shown. On the unignore path the
        // removeIgnoring result is negated: when it returns true, ignored becomes false and
        // ignore.removed is sent.
        boolean ignored = removeOnly
                ? !plugin.getPrivateMessageManager().removeIgnoring(player.getUniqueId(), target.getUniqueId())
                : plugin.getPrivateMessageManager().toggleIgnore(player.getUniqueId(), target.getUniqueId());
        plugin.getMessages().send(
                player,
                ignored ? "ignore.added" : "ignore.removed",
                ignored ? "&eИгрок {player} добавлен в игнор." : "&aИгрок {player} убран из игнора.",
                "{player}",
                target.getName()
        );
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; matching is a case-insensitive prefix test, so
        // "st" offers "Steve".
        if (args.length != 1) {
            return new ArrayList<>();
        }
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
    }
}
