/*
 * Replaces vanilla chat with the plugin's channel pipeline. The async chat event is cancelled, and
 * handling moves to the main thread keyed by the player's UUID. There the code picks a channel,
 * checks permission, emptiness, length and cooldown, runs moderation and ping processing, and
 * works out the recipients. It then sends interactive or plain text and triggers the spy, hologram
 * and sound side effects before marking the cooldown and logging to file, database and Discord. A
 * blocked message takes a shorter path: the sender gets the moderation reply, spies are notified,
 * and the message is logged with a ":blocked" suffix.
 */
package me.s0nd3r.sechat.listeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ChatChannel;
import me.s0nd3r.sechat.models.ModerationResult;
import me.s0nd3r.sechat.utils.ColorUtil;
import me.s0nd3r.sechat.utils.InteractiveMessageRenderer;
import me.s0nd3r.sechat.utils.InteractiveTextMarkers;
import me.s0nd3r.sechat.utils.MessageFormatter;
import me.s0nd3r.sechat.utils.PingManager;
import me.s0nd3r.sechat.utils.PingResult;
import me.s0nd3r.sechat.utils.SoundUtil;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    private final SeChatPlugin plugin;
    private final MessageFormatter formatter;
    private final PingManager pingManager;
    private final InteractiveMessageRenderer messageRenderer;

    public ChatListener(SeChatPlugin plugin) {
        this.plugin = plugin;
        this.formatter = new MessageFormatter(plugin);
        this.pingManager = new PingManager(plugin);
        this.messageRenderer = new InteractiveMessageRenderer(plugin);
    }

    /**
     * HIGHEST lets lower-priority listeners act first, and ignoreCancelled skips chat that they
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // The vanilla message is suppressed; the plugin delivers its own on the main thread.
        event.setCancelled(true);

        // Only the UUID and text cross to the main thread; the player is looked up again there.
        UUID playerId = event.getPlayer().getUniqueId();
        String rawMessage = event.getMessage();

        plugin.runSync(() -> handleChat(playerId, rawMessage));
    }

    private void handleChat(UUID playerId, String rawMessage) {
        // The player may have quit between the async event and this task.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }

        // A channel prefix in the text wins over the player's selected channel, which in turn wins
        // over the default. If none resolves, the message is dropped silently.
        ChatChannel channel = plugin.getChannelManager().findByPrefix(rawMessage);
        if (channel == null) {
            channel = plugin.getChannelManager().getPlayerChannel(playerId);
        }
        if (channel == null) {
            channel = plugin.getChannelManager().getDefault();
        }
        if (channel == null) {
            return;
        }

        // An empty permission string marks the channel as open to everyone.
        if (!channel.getPermission().isEmpty() && !player.hasPermission(channel.getPermission())) {
            plugin.getMessages().send(player, "chat.no-permission", "&cYou cannot use this chat channel.");
            return;
        }

        // strippedMessage is the text before sanitizing; it is kept as the original for moderation
        // and the database log.
        String strippedMessage = plugin.getChannelManager().stripPrefix(channel, rawMessage).trim();
        String sanitizedMessage = ColorUtil.sanitizeFormatting(player, strippedMessage);
        // Emptiness is judged on the text after ColorUtil.strip, not on the raw string.
        if (ColorUtil.strip(sanitizedMessage).isBlank()) {
            plugin.getMessages().send(player, "chat.empty-message", "&cMessage cannot be empty.");
            return;
        }

        // The limit is clamped to at least 1, so a configured 0 or a negative value becomes 1.
        // Length is measured on the stripped text.
        int maxLength = Math.max(1, plugin.getConfigManager().main().getInt("chat.max-message-length", 256));
        if (ColorUtil.strip(sanitizedMessage).length() > maxLength && !player.hasPermission("sechat.bypass.length")) {
            plugin.getMessages().send(
                    player,
                    "chat.message-too-long",
                    "&cMessage is too long (max {max} characters).",
                    "{max}",
                    String.valueOf(maxLength)
            );
            return;
        }

        // The cooldown is tracked per player and per channel. The bypass permission skips both
        // this check and the marking further down.
        if (!player.hasPermission("sechat.bypass.cooldown") && !plugin.getChannelManager().isCooldownReady(playerId, channel.getId(), channel.getCooldownMs())) {
            long remaining = plugin.getChannelManager().getRemainingCooldown(playerId, channel.getId(), channel.getCooldownMs());
            plugin.getMessages().send(
                    player,
                    "chat.cooldown",
                    "&ePlease wait {time} ms before sending the next message.",
                    "{time}",
                    String.valueOf(remaining)
            );
            return;
        }

        // Moderation receives both the sanitized and the original text. A blocked result returns
        // before any delivery, cooldown marking or Discord relay.
        ModerationResult moderation = plugin.getModerationManager().check(player, sanitizedMessage, strippedMessage);
        if (!moderation.isAllowed()) {
            player.sendMessage(moderation.getPlayerMessage());
            plugin.getSpyManager().notifyBlockedMessage(player, moderation.getOriginalMessage(), moderation.getReason());
            plugin.getChatLogger().log(player, channel.getId() + ":blocked", ColorUtil.strip(moderation.getOriginalMessage()));
            plugin.getDatabaseManager().logChatMessage(
                    player,
                    "channel:" + channel.getId() + ":blocked",
                    ColorUtil.strip(moderation.getOriginalMessage()),
                    "",
                    true,
                    moderation.getReason()
            );
            return;
        }

        // The final text may differ from the input when moderation modified it; the database entry
        // records that as "modified".
        String message = moderation.getFinalMessage();
        // Ping processing may rewrite the text, and its list of pinged players drives the sounds
        // played at the end.
        PingResult pingResult = pingManager.process(player, message);
        message = pingResult.processedMessage();

        // resolveRecipients returns a fresh ArrayList, so adding to it here is allowed.
        Collection<Player> recipients = resolveRecipients(player, channel);
        // Fallback so the sender always receives at least their own message.
        if (recipients.isEmpty()) {
            recipients.add(player);
        }

        String formatted = formatter.format(player, channel, message);
        // The unformatted message is passed as the copy source for the interactive renderer.
        sendFormattedMessage(player, recipients, formatted, message);
        plugin.getSpyManager().notifyLocalChatSpy(player, channel, formatted, recipients);
        plugin.getChatHologramManager().show(player, message);
        playChannelSound(player, recipients, channel);
        playPingSounds(pingResult);

        // Marked only after a successful send, so blocked or rejected messages never start a
        // cooldown.
        if (!player.hasPermission("sechat.bypass.cooldown")) {
            plugin.getChannelManager().markCooldown(playerId, channel.getId());
        }

        plugin.getChatLogger().log(player, channel.getId(), ColorUtil.strip(message));
        // Stores the original stripped text next to the final text, with the blocked flag false.
        plugin.getDatabaseManager().logChatMessage(
                player,
                "channel:" + channel.getId(),
                ColorUtil.strip(strippedMessage),
                ColorUtil.strip(message),
                false,
                moderation.isModified() ? "modified" : null
        );

        // The bridge can be absent. Passing the channel lets its forward-channel filter apply.
        if (plugin.getDiscordBridge() != null) {
            plugin.getDiscordBridge().sendToDiscord(player, channel, ColorUtil.strip(message));
        }
    }

    /**
     * A global channel returns every online player. Otherwise it returns players in the sender's
     * world within the channel radius, clamped to at least 0. With radius 100, a player 99.5
     * blocks away is included and one 100.1 blocks away is not. A distance lookup that throws
     * counts as out of range.
     */
    private Collection<Player> resolveRecipients(Player sender, ChatChannel channel) {
        if (channel.isGlobal()) {
            return new ArrayList<>(Bukkit.getOnlinePlayers());
        }

        int radius = Math.max(0, channel.getRadius());
        return sender.getWorld().getPlayers().stream()
                .filter(target -> {
                    try {
                        return target.getLocation().distance(sender.getLocation()) <= radius;
                    } catch (Exception ignored) {
                        return false;
                    }
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Text that needs no components is sent plain with the markers removed. Otherwise components
     * are rendered once and reused for every recipient, and any render failure falls back to the
     * same plain path.
     */
    private void sendFormattedMessage(Player sender, Collection<Player> recipients, String formatted, String copySource) {
        if (!messageRenderer.requiresComponents(formatted)) {
            String plainFormatted = InteractiveTextMarkers.stripMarkers(formatted);
            for (Player recipient : recipients) {
                recipient.sendMessage(plainFormatted);
            }
            return;
        }

        try {
            BaseComponent[] components = messageRenderer.render(sender, formatted, copySource);
            // Throwing here routes an empty render into the plain-text fallback below.
            if (components.length == 0) {
                throw new IllegalStateException("Rendered chat components are empty");
            }
            for (Player recipient : recipients) {
                recipient.spigot().sendMessage(components);
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Interactive chat render failed, using plain text fallback: " + exception.getMessage());
            String plainFormatted = InteractiveTextMarkers.stripMarkers(formatted);
            for (Player recipient : recipients) {
                recipient.sendMessage(plainFormatted);
            }
        }
    }

    /**
     * The sender is excluded from the channel sound; nothing plays if no one else received the
     * message.
     */
    private void playChannelSound(Player sender, Collection<Player> recipients, ChatChannel channel) {
        List<Player> targets = recipients.stream()
                .filter(recipient -> !recipient.equals(sender))
                .collect(Collectors.toCollection(ArrayList::new));
        if (targets.isEmpty()) {
            return;
        }
        SoundUtil.play(plugin, targets, channel.getSoundSettings());
    }

    /**
     * When everyone was pinged, every target gets the everyone sound instead of the single-ping
     * sound.
     */
    private void playPingSounds(PingResult pingResult) {
        for (Player target : pingResult.pinged()) {
            if (pingResult.everyonePinged()) {
                pingManager.playEveryoneSound(target);
            } else {
                pingManager.playPingSound(target);
            }
        }
    }
}
