/*
 * Keeps an in-memory set of players who turned spy mode on and relays three kinds of messages to
 * staff. Chat in non-global channels goes to spies who were not already normal recipients, and
 * private messages go to spies other than the two participants. Messages blocked by moderation go
 * to holders of a configurable permission, whether or not they use spy mode. Spies must hold
 * sechat.spy and have the toggle on, and each kind of relay can be switched off in the config.
 */
package me.s0nd3r.sechat.managers;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ChatChannel;
import me.s0nd3r.sechat.utils.ColorUtil;
import me.s0nd3r.sechat.utils.InteractiveMessageRenderer;
import me.s0nd3r.sechat.utils.InteractiveTextMarkers;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class SpyManager {
    private final SeChatPlugin plugin;
    private final InteractiveMessageRenderer messageRenderer;
    /**
     * The set is not persisted, and cleanup removes a player from it.
     */
    private final Set<UUID> enabledPlayers = ConcurrentHashMap.newKeySet();

    public SpyManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        this.messageRenderer = new InteractiveMessageRenderer(plugin);
    }

    /**
     * Returns the new state: true when spy mode was just enabled.
     */
    public boolean toggle(UUID playerId) {
        if (enabledPlayers.contains(playerId)) {
            enabledPlayers.remove(playerId);
            return false;
        }
        enabledPlayers.add(playerId);
        return true;
    }

    public boolean isEnabled(UUID playerId) {
        return enabledPlayers.contains(playerId);
    }

    public void cleanup(UUID playerId) {
        enabledPlayers.remove(playerId);
    }

    public void notifyLocalChatSpy(Player sender, ChatChannel channel, String formattedMessage,
                                   Collection<Player> normalRecipients) {
        // Null and global channels produce no spy output.
        if (channel == null || channel.isGlobal()) return;
        if (!plugin.getConfigManager().main().getBoolean("spy.notify-local-chat", true)) return;

        // Recipient IDs are collected so spies who already got the line normally are not sent a
        // duplicate.
        Set<UUID> visibleRecipients = normalRecipients.stream()
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toSet());
        // The line is resolved and rendered once, with the sender as render context, and the same
        // result is reused for every viewer.
        String spyLine = plugin.getMessages().raw("spy.local-format",
                "_&8[&dSpy Local&8] &r{message}", "{message}", formattedMessage);
        String plainSpyLine = InteractiveTextMarkers.stripMarkers(spyLine);
        // A null result means every viewer gets the plain line, either because no markers are
        // present or because rendering failed.
        BaseComponent[] components = messageRenderer.requiresComponents(spyLine)
                ? safeRender(sender, spyLine, formattedMessage)
                : null;

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!shouldReceiveSpy(viewer) || visibleRecipients.contains(viewer.getUniqueId())) continue;
            if (components != null && components.length > 0) {
                viewer.spigot().sendMessage(components);
            } else {
                viewer.sendMessage(plainSpyLine);
            }
        }
    }

    public void notifyPrivateMessageSpy(Player sender, Player receiver, String message) {
        if (!plugin.getConfigManager().main().getBoolean("spy.notify-private-messages", true)) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!shouldReceiveSpy(viewer)) continue;
            if (viewer.getUniqueId().equals(sender.getUniqueId()) || viewer.getUniqueId().equals(receiver.getUniqueId())) continue;
            // Unlike local spy lines, this one is resolved for each viewer and sent as plain text.
            String spyLine = plugin.getMessages().raw(viewer, "spy.pm-format",
                    "_&8[&dSpy PM&8] &f{sender} &8-> &f{receiver}&7: &f{message}",
                    "{sender}", sender.getName(), "{receiver}", receiver.getName(), "{message}", message);
            viewer.sendMessage(spyLine);
        }
    }

    public void notifyBlockedMessage(Player sender, String message, String reason) {
        if (!plugin.getConfigManager().main().getBoolean("moderation.staff-view.enabled", true)) return;
        String requiredPermission = plugin.getConfigManager().main().getString("moderation.staff-view.permission",
                "sechat.blocked.view");
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(sender.getUniqueId())) continue;
            // A blank permission setting lets every online player except the sender see blocked
            // messages.
            if (!requiredPermission.isBlank() && !viewer.hasPermission(requiredPermission)) continue;
            viewer.sendMessage(plugin.getMessages().raw(viewer, "spy.blocked-format",
                    "_&8[&cBlocked&8] &f{player}&7: &f{message} &8(&7{reason}&8)",
                    "{player}", sender.getName(), "{message}", ColorUtil.color(message), "{reason}", reason));
        }
    }

    private boolean shouldReceiveSpy(Player viewer) {
        return viewer.isOnline() && viewer.hasPermission("sechat.spy") && enabledPlayers.contains(viewer.getUniqueId());
    }

    /**
     * Returns null for an empty render or an exception, and logs a warning for the exception, so
     * the caller falls back to plain text.
     */
    private BaseComponent[] safeRender(Player sender, String formatted, String copySource) {
        try {
            BaseComponent[] components = messageRenderer.render(sender, formatted, copySource);
            return components.length == 0 ? null : components;
        } catch (Exception exception) {
            plugin.getLogger().warning("Spy render failed, using plain text fallback: "
                    + exception.getMessage());
            return null;
        }
    }
}
