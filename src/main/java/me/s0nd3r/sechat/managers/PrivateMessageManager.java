/*
 * Sends private messages between two online players. send cleans and moderates the text, checks
 * the receiver's message toggle, the receiver's ignore list and the sender's cooldown, then
 * delivers a formatted copy to each side, records the reply partner, plays a sound, logs the
 * message and tells the spy manager. Per-player state is kept in concurrent maps and sets keyed by
 * UUID. Ignore lists and the message toggle are also written through the database manager and are
 * read back into memory by loadPlayerData. cleanup drops all in-memory state for a player.
 */
package me.s0nd3r.sechat.managers;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ModerationResult;
import me.s0nd3r.sechat.utils.ColorUtil;
import me.s0nd3r.sechat.utils.InteractiveMessageRenderer;
import me.s0nd3r.sechat.utils.InteractiveTextMarkers;
import me.s0nd3r.sechat.utils.SoundUtil;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;

public class PrivateMessageManager {
    private final SeChatPlugin plugin;
    private final InteractiveMessageRenderer messageRenderer;
    /**
     * Each player maps to the player they last exchanged a message with, and the link is stored in
     * both directions.
     */
    private final Map<UUID, UUID> lastMessengers = new ConcurrentHashMap<>();
    /**
     * Holds the epoch milliseconds of each sender's last accepted message, and only for senders
     * without the cooldown bypass permission.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final Set<UUID> messageDisabled = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<UUID>> ignoredPlayers = new ConcurrentHashMap<>();

    public PrivateMessageManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        this.messageRenderer = new InteractiveMessageRenderer(plugin);
    }

    /** @return null on success, otherwise an already formatted error message */
    public String send(Player sender, Player receiver, String message) {
        // The raw input is kept because moderation receives both versions, and the logs store the
        // stripped original.
        String originalMessage = message;
        message = ColorUtil.sanitizeFormatting(sender, message).trim();
        // Emptiness is tested on the text with codes stripped, so a message made only of
        // formatting codes is rejected.
        if (ColorUtil.strip(message).isBlank()) {
            return plugin.getMessages().get(sender, "private-messages.empty-message", "&cMessage cannot be empty.");
        }
        ModerationResult moderation = plugin.getModerationManager().checkPrivateMessage(sender, message, originalMessage);
        if (!moderation.isAllowed()) {
            // A blocked message is logged and shown to staff but never reaches the receiver, and
            // it does not use up the cooldown because that check comes later.
            plugin.getChatLogger().log(sender, "pm:" + receiver.getName() + ":blocked", ColorUtil.strip(originalMessage));
            plugin.getDatabaseManager().logChatMessage(sender, "pm:" + receiver.getName() + ":blocked", ColorUtil.strip(originalMessage), "", true, moderation.getReason());
            plugin.getSpyManager().notifyBlockedMessage(sender, moderation.getOriginalMessage(), moderation.getReason());
            return moderation.getPlayerMessage();
        }
        // From here on the moderated text is what gets delivered, while the database log still
        // records the original alongside it.
        message = moderation.getFinalMessage();
        if (isMessagesDisabled(receiver.getUniqueId()) && !sender.hasPermission("sechat.pm.bypass.toggle")) {
            return plugin.getMessages().get(sender, "private-messages.target-disabled", "&cЭтот игрок временно отключил личные сообщения.");
        }

        if (isIgnoring(receiver.getUniqueId(), sender.getUniqueId()) && !sender.hasPermission("sechat.ignore.bypass")) {
            return plugin.getMessages().get(sender, "private-messages.ignored-by-target", "&cЭтот игрок вас игнорирует.");
        }

        // A negative configured value is clamped to 0, which turns the cooldown off; the default
        // is 1000 ms.
        long cooldownMs = Math.max(0L, plugin.getConfigManager().main().getLong("private-messages.cooldown", 1000L));
        long now = System.currentTimeMillis();
        if (!sender.hasPermission("sechat.bypass.cooldown")) {
            // With no entry the last use counts as 0, so a sender's first message always passes.
            long lastUse = cooldowns.getOrDefault(sender.getUniqueId(), 0L);
            // Example: cooldown 1000, last use at 10000 and now at 10400 gives 400 < 1000, so the
            // sender is told to wait 600 ms.
            if (now - lastUse < cooldownMs) {
                long remainMs = cooldownMs - (now - lastUse);
                return plugin.getMessages().get(sender, "private-messages.cooldown", "&cPlease wait {time} ms before sending the next private message.", "{time}", String.valueOf(remainMs));
            }
            // The timestamp is stored only after every rejection path above has returned, so
            // refused attempts do not restart the wait.
            cooldowns.put(sender.getUniqueId(), now);
        }

        // Each copy is resolved with its own player passed to the messages lookup, and the message
        // is wrapped in copy markers when copy-chat is enabled.
        String toSender = plugin.getMessages().raw(sender, "private-messages.sender-format",
                "&7[&fPM &7-> &f{receiver}&7] &f{message}", "{sender}", sender.getName(), "{receiver}", receiver.getName(), "{message}", wrapCopyTarget(message));
        String toReceiver = plugin.getMessages().raw(receiver, "private-messages.receiver-format",
                "&7[&f{sender} &7-> &fPM&7] &f{message}", "{sender}", sender.getName(), "{receiver}", receiver.getName(), "{message}", wrapCopyTarget(message));

        // The unwrapped moderated text is passed as the copy source, separate from the formatted
        // line.
        sendInteractive(sender, toSender, message);
        sendInteractive(receiver, toReceiver, message);
        // The pair is recorded only after delivery, so either player can reply to the other.
        rememberConversation(sender.getUniqueId(), receiver.getUniqueId());
        SoundUtil.play(plugin, List.of(receiver), SoundUtil.privateMessageDefaults(plugin.getConfigManager().main()));

        plugin.getChatLogger().log(sender, "pm:" + receiver.getName(), ColorUtil.strip(message));
        // The database gets the stripped original and final text, with reason "modified" only when
        // moderation changed the message, otherwise null.
        plugin.getDatabaseManager().logChatMessage(sender, "pm:" + receiver.getName(), ColorUtil.strip(originalMessage), ColorUtil.strip(message), false, moderation.isModified() ? "modified" : null);
        plugin.getSpyManager().notifyPrivateMessageSpy(sender, receiver, message);
        return null;
    }

    public UUID getLastMessenger(UUID playerId) {
        return lastMessengers.get(playerId);
    }

    /**
     * Null IDs and self-pairs are ignored, and each player's earlier partner is overwritten.
     */
    public void rememberConversation(UUID firstPlayer, UUID secondPlayer) {
        if (firstPlayer == null || secondPlayer == null || firstPlayer.equals(secondPlayer)) return;
        lastMessengers.put(firstPlayer, secondPlayer);
        lastMessengers.put(secondPlayer, firstPlayer);
    }

    /**
     * Flips the flag in memory, saves the new state and returns true when messages are now
     * disabled.
     */
    public boolean toggleMessages(UUID playerId) {
        boolean nowDisabled;
        if (messageDisabled.contains(playerId)) {
            messageDisabled.remove(playerId);
            nowDisabled = false;
        } else {
            messageDisabled.add(playerId);
            nowDisabled = true;
        }
        plugin.getDatabaseManager().saveMessageToggle(playerId, nowDisabled);
        return nowDisabled;
    }

    public boolean isMessagesDisabled(UUID playerId) {
        return messageDisabled.contains(playerId);
    }

    public boolean toggleIgnore(UUID ownerId, UUID targetId) {
        boolean nowIgnoring = !isIgnoring(ownerId, targetId);
        setIgnoring(ownerId, targetId, nowIgnoring);
        return nowIgnoring;
    }

    /**
     * Returns whether the in-memory set actually changed, and writes to the database only in that
     * case, so adding an existing entry or removing an absent one does nothing. Null IDs and a
     * player targeting themselves return false.
     */
    public boolean setIgnoring(UUID ownerId, UUID targetId, boolean ignoring) {
        if (ownerId == null || targetId == null || ownerId.equals(targetId)) return false;
        if (ignoring) {
            Set<UUID> ignored = ignoredPlayers.computeIfAbsent(ownerId, ignoredKey -> ConcurrentHashMap.newKeySet());
            boolean added = ignored.add(targetId);
            if (added) plugin.getDatabaseManager().saveIgnore(ownerId, targetId);
            return added;
        }
        Set<UUID> ignored = ignoredPlayers.get(ownerId);
        if (ignored == null) return false;
        boolean removed = ignored.remove(targetId);
        if (removed) {
            plugin.getDatabaseManager().removeIgnore(ownerId, targetId);
            // Empty sets are removed, so the map only holds owners who ignore at least one player.
            if (ignored.isEmpty()) ignoredPlayers.remove(ownerId);
        }
        return removed;
    }

    public boolean removeIgnoring(UUID ownerId, UUID targetId) {
        return setIgnoring(ownerId, targetId, false);
    }

    public boolean addIgnoring(UUID ownerId, UUID targetId) {
        return setIgnoring(ownerId, targetId, true);
    }

    public boolean isIgnoring(UUID ownerId, UUID targetId) {
        Collection<UUID> ignored = ignoredPlayers.get(ownerId);
        return ignored != null && ignored.contains(targetId);
    }

    /**
     * Only non-empty ignore lists are stored, and the disabled flag is added only when the
     * database reports it set.
     */
    public void loadPlayerData(UUID playerId) {
        if (playerId == null) return;
        Set<UUID> ignored = plugin.getDatabaseManager().loadIgnoredPlayers(playerId);
        if (!ignored.isEmpty()) {
            // The loaded IDs are copied into a concurrent key set, the same kind that setIgnoring
            // creates.
            Set<UUID> concurrentSet = ConcurrentHashMap.newKeySet();
            concurrentSet.addAll(ignored);
            ignoredPlayers.put(playerId, concurrentSet);
        }
        if (plugin.getDatabaseManager().loadMessageToggle(playerId)) {
            messageDisabled.add(playerId);
        }
    }

    public void cleanup(UUID playerId) {
        cooldowns.remove(playerId);
        UUID partner = lastMessengers.remove(playerId);
        // The partner's link is removed only if it still points to this player, so a newer
        // conversation the partner started is kept.
        if (partner != null) lastMessengers.remove(partner, playerId);
        ignoredPlayers.remove(playerId);
        messageDisabled.remove(playerId);
    }

    /**
     * Lines without interactive markers are sent as plain text. If rendering throws or yields no
     * components, the line falls back to plain text with the markers stripped.
     */
    private void sendInteractive(Player target, String message, String copySource) {
        if (!messageRenderer.requiresComponents(message)) {
            target.sendMessage(InteractiveTextMarkers.stripMarkers(message));
            return;
        }
        try {
            BaseComponent[] components = messageRenderer.render(target, message, copySource);
            if (components.length == 0) {
                // Throwing here sends an empty render down the same logged plain-text fallback as
                // a failed render.
                throw new IllegalStateException("Rendered private message components are empty");
            }
            target.spigot().sendMessage(components);
        } catch (Exception exception) {
            plugin.getLogger().warning("Interactive private message render failed, using plain text fallback: "
                    + exception.getMessage());
            target.sendMessage(InteractiveTextMarkers.stripMarkers(message));
        }
    }

    /**
     * Copy-chat defaults to enabled when the key is missing from the config.
     */
    private String wrapCopyTarget(String message) {
        if (!plugin.getConfigManager().main().getBoolean("copy-chat.enabled", true)) {
            return message;
        }
        return InteractiveTextMarkers.wrapMessage(message);
    }
}
