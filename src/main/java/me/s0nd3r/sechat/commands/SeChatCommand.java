/*
 * Handles the /sechat command and its tab completion, sending each first argument to a handler
 * that checks sender type and permission before acting and replying through the plugin's message
 * lookups. Every handler returns true, so the server never falls back to printing the command's
 * usage text. The channel listing, the channel switch and the second-argument completion share one
 * access rule: a channel with an empty permission is open to everyone, otherwise the player needs
 * that permission. Reload re-reads the config files first and then reloads the other managers in a
 * fixed order.
 */
package me.s0nd3r.sechat.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ChatChannel;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SeChatCommand implements CommandExecutor, TabCompleter {

    /**
     * Fallback help text handed to sendList together with the "help.lines" key in sendHelp; the
     * lines keep their '&' colour codes.
     */
    private static final List<String> DEFAULT_HELP_LINES = List.of(
            "&7&m-----------&r &bSeChat &7&m-----------",
            "&e/sechat reload &7- Перезагрузить конфиги",
            "&e/sechat channel [канал] &7- Сменить активный канал",
            "&e/sechat spy &7- Вкл/выкл режим слежки",
            "&e/sechat checkupdate &7- Проверить обновление",
            "&e/sechat update &7- Скачать последнее обновление",
            "&e/msg <игрок> <сообщение> &7- Отправить личное сообщение",
            "&e/r <сообщение> &7- Ответить последнему игроку",
            "&e/msgtoggle &7- Вкл/выкл личные сообщения",
            "&e/ignore <игрок> &7- Игнор игрока"
    );

    private final SeChatPlugin plugin;

    public SeChatCommand(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments the help is shown instead of an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // The subcommand match is case-insensitive through toLowerCase; "ch" and the three
        // checkupdate spellings reach the same handlers as their main names.
        return switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "channel", "ch" -> handleChannel(sender, args);
            case "spy" -> handleSpy(sender);
            case "checkupdate", "check-update", "updatecheck" -> handleCheckUpdate(sender);
            case "update" -> handleUpdate(sender);
            case "help" -> { sendHelp(sender); yield true; }
            // Unknown subcommands show the help and still return true, so no usage message is
            // printed.
            default -> { sendHelp(sender); yield true; }
        };
    }

    /**
     * The permission check comes first; the config files are re-read before any manager loads
     * again, and the auto-message manager is stopped before its load and started after it, so it
     * runs again on the reloaded settings.
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("sechat.reload")) {
            plugin.getMessages().send(sender, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        plugin.getConfigManager().reloadAll();
        plugin.getChannelManager().load();
        plugin.getModerationManager().load();
        plugin.getAutoMessageManager().stop();
        plugin.getAutoMessageManager().load();
        plugin.getAutoMessageManager().start();
        plugin.getCommandControlManager().load();
        plugin.getDatabaseManager().load();
        plugin.applyAdvancementAnnouncementRule();
        plugin.refreshCommandTrees();
        // The bridge is restarted only when one exists; a null bridge is skipped, not created
        // here.
        if (plugin.getDiscordBridge() != null) {
            plugin.getDiscordBridge().shutdown();
            plugin.getDiscordBridge().initialize();
        }
        plugin.getMessages().send(sender, "system.reload-success", "&aPlugin configuration reloaded.");
        return true;
    }

    /**
     * Players only, since the chosen channel is stored against the player's UUID.
     */
    private boolean handleChannel(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only", "&cThis command is only available to players.");
            return true;
        }

        // Without a channel id this lists every channel with an available or unavailable tag,
        // using the same permission rule as the switch below, and switches nothing.
        if (args.length < 2) {
            plugin.getMessages().send(sender, "chat.channel-list-header", "&eAvailable chat channels:");
            for (ChatChannel channel : plugin.getChannelManager().getChannels()) {
                boolean available = channel.getPermission().isEmpty() || player.hasPermission(channel.getPermission());
                // The status text is fetched with raw so it can be inserted as the {status}
                // placeholder of the entry line.
                String status = plugin.getMessages().raw(player,
                        available ? "chat.channel-status-available" : "chat.channel-status-unavailable",
                        available ? "&aavailable" : "&cunavailable");
                plugin.getMessages().sendRaw(sender, "chat.channel-entry", "&7- &f{name} &7({id}) {status}",
                        "{name}", channel.getName(),
                        "{id}", channel.getId(),
                        "{status}", status);
            }
            return true;
        }

        // findById gives null for an unknown id, which is reported instead of switching.
        ChatChannel channel = plugin.getChannelManager().findById(args[1]);
        if (channel == null) {
            plugin.getMessages().send(sender, "chat.channel-not-found", "&cChannel not found.");
            return true;
        }
        if (!channel.getPermission().isEmpty() && !player.hasPermission(channel.getPermission())) {
            plugin.getMessages().send(sender, "chat.channel-no-access", "&cYou do not have access to this channel.");
            return true;
        }

        // Stores the channel id, not the channel object, against the player's UUID.
        plugin.getChannelManager().setPlayerChannel(player.getUniqueId(), channel.getId());
        plugin.getMessages().send(sender, "chat.channel-switched", "&aYou switched to channel &f{name}&a.",
                "{name}", channel.getName());
        return true;
    }

    private boolean handleSpy(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only", "&cThis command is only available to players.");
            return true;
        }
        if (!player.hasPermission("sechat.spy")) {
            plugin.getMessages().send(sender, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        // toggle returns the new state, which picks the enabled or disabled message.
        boolean enabled = plugin.getSpyManager().toggle(player.getUniqueId());
        plugin.getMessages().send(sender, enabled ? "spy.enabled" : "spy.disabled",
                enabled ? "&aSpy mode enabled." : "&eSpy mode disabled.");
        return true;
    }

    private boolean handleCheckUpdate(CommandSender sender) {
        if (!sender.hasPermission("sechat.update")) {
            plugin.getMessages().send(sender, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        // The notice goes out before checkNow starts the check.
        plugin.getMessages().send(sender, "update.checking", "&7Checking Modrinth for updates...");
        plugin.getUpdateChecker().checkNow(sender);
        return true;
    }

    private boolean handleUpdate(CommandSender sender) {
        if (!sender.hasPermission("sechat.update")) {
            plugin.getMessages().send(sender, "errors.no-permission", "&cYou do not have permission.");
            return true;
        }
        // Uses the same sechat.update permission as checkupdate; the notice is sent before
        // updateNow runs.
        plugin.getMessages().send(sender, "update.downloading", "&7Downloading the latest SeChat build from Modrinth...");
        plugin.getUpdateChecker().updateNow(sender);
        return true;
    }

    private void sendHelp(CommandSender sender) {
        // The help needs sechat.help, so a sender without it gets the no-permission message even
        // for no arguments or an unknown subcommand.
        if (!sender.hasPermission("sechat.help")) {
            plugin.getMessages().send(sender, "errors.no-permission", "&cYou do not have permission.");
            return;
        }
        plugin.getMessages().sendList(sender, "help.lines", DEFAULT_HELP_LINES);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // First-argument options are filtered by permission; "channel" is always offered and spy
        // only to players. The typed text is lowercased and matched with startsWith, e.g. "Up"
        // keeps "update" but not "checkupdate".
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            if (sender.hasPermission("sechat.reload")) options.add("reload");
            options.add("channel");
            if (sender instanceof Player && sender.hasPermission("sechat.spy")) options.add("spy");
            if (sender.hasPermission("sechat.update")) {
                options.add("checkupdate");
                options.add("update");
            }
            if (sender.hasPermission("sechat.help")) options.add("help");
            return options.stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        // Channel ids are suggested only when the first argument is "channel" in any case, so the
        // "ch" alias gets none. Only channels the player may join are listed, matched
        // case-insensitively, e.g. "G" matches an id "global".
        if (args.length == 2 && args[0].equalsIgnoreCase("channel") && sender instanceof Player player) {
            return plugin.getChannelManager().getChannels().stream()
                    .filter(ch -> ch.getPermission().isEmpty() || player.hasPermission(ch.getPermission()))
                    .map(ChatChannel::getId)
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Any other argument position gets an empty list.
        return new ArrayList<>();
    }
}
