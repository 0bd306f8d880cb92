/*
 * Applies CommandControlManager's rules at four points: a guard that blocks hidden commands and
 * commands still on cooldown, a late handler that answers commands the manager classifies as
 * unknown, filtering of the command list sent to the client, and filtering of tab completions.
 * Reply texts come from the plugin's messages with built-in defaults and are skipped when blank
 * after stripping.
 */
package me.s0nd3r.sechat.listeners;

import java.util.List;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.managers.CommandControlManager;
import me.s0nd3r.sechat.utils.ColorUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;

public class CommandControlListener implements Listener {

    private final SeChatPlugin plugin;

    public CommandControlListener(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ALLOWED records usage for later cooldown checks, while HIDDEN and COOLDOWN cancel the
     * command with a message. Any other result is left for onUnknownCommand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommandGuard(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        CommandControlManager.CommandCheckResult result = plugin.getCommandControlManager().checkCommand(player, event.getMessage());

        switch (result.type()) {
            case ALLOWED -> plugin.getCommandControlManager().markCommandUsage(player, result);
            case HIDDEN -> {
                event.setCancelled(true);
                sendMessageIfPresent(player, plugin.getMessages().get(
                        player,
                        "commands.hidden-command",
                        "{prefix}&cЭта команда скрыта или недоступна.",
                        "{command}",
                        result.displayPath()
                ));
            }
            case COOLDOWN -> {
                event.setCancelled(true);
                sendMessageIfPresent(player, plugin.getMessages().get(
                        player,
                        "commands.cooldown",
                        "{prefix}&eПодождите &f{time} &eсек. перед повторным использованием команды &f{command}&e.",
                        "{time}",
                        plugin.getCommandControlManager().formatRemainingSeconds(result.remainingMillis()),
                        "{command}",
                        result.displayPath()
                ));
            }
            default -> {
            }
        }
    }

    /**
     * MONITOR runs last, and ignoreCancelled means commands already cancelled by the guard or by
     * other plugins never reach this handler, so they get no second reply.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUnknownCommand(PlayerCommandPreprocessEvent event) {
        // A bare "/" or "/" followed only by spaces is rejected before the manager sees it, with
        // "/" shown as the command.
        if (isBlankSlashCommand(event.getMessage())) {
            event.setCancelled(true);
            sendMessageIfPresent(event.getPlayer(), plugin.getMessages().get(
                    event.getPlayer(),
                    "commands.unknown-command",
                    "{prefix}&cНеизвестная команда. Используйте &f/help&c.",
                    "{command}",
                    "/"
            ));
            return;
        }
        Player player = event.getPlayer();
        CommandControlManager.CommandCheckResult result = plugin.getCommandControlManager().checkCommand(player, event.getMessage());
        // Only an UNKNOWN result is acted on here; every other result lets the command proceed.
        if (result.type() != CommandControlManager.CommandCheckType.UNKNOWN) {
            return;
        }

        event.setCancelled(true);
        sendMessageIfPresent(player, plugin.getMessages().get(
                player,
                "commands.unknown-command",
                "{prefix}&cНеизвестная команда. Используйте &f/help&c.",
                "{command}",
                result.displayPath()
        ));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommandSend(PlayerCommandSendEvent event) {
        // Removes from the client's command list every root command the manager says this player
        // should not see.
        event.getCommands().removeIf(command -> !plugin.getCommandControlManager().shouldShowRoot(event.getPlayer(), command));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        // Console and other non-player senders, and buffers that do not start with "/", keep their
        // completions unchanged.
        if (!(event.getSender() instanceof Player player)) {
            return;
        }
        if (event.getBuffer() == null || !event.getBuffer().startsWith("/")) {
            return;
        }

        List<String> filtered = plugin.getCommandControlManager().filterTabCompletions(
                player,
                event.getBuffer(),
                event.getCompletions()
        );
        event.setCompletions(filtered);
    }

    /**
     * A message that is empty after stripping sends nothing, so setting a message key to blank
     * silences that reply.
     */
    private void sendMessageIfPresent(Player player, String message) {
        if (player == null || message == null || ColorUtil.strip(message).isBlank()) {
            return;
        }
        player.sendMessage(message);
    }

    /**
     * Examples: "/ " gives true, while "/help" and "" give false.
     */
    private boolean isBlankSlashCommand(String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank() || rawMessage.charAt(0) != '/') {
            return false;
        }
        return rawMessage.substring(1).trim().isEmpty();
    }
}
