/*
 * Keeps the chat channels loaded from config, each player's chosen channel, and per-player,
 * per-channel cooldown timestamps. load rebuilds the channel list and picks a default. It then
 * prunes player choices and cooldowns that refer to channels that are gone. Lookups go by id,
 * ignoring case, or by the longest matching message prefix. markCooldown stores the current time
 * in milliseconds, and isCooldownReady and getRemainingCooldown compare against it. The overloads
 * without a channel id share the "__legacy__" key, which survives reloads.
 */
package me.s0nd3r.sechat.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ChatChannel;
import me.s0nd3r.sechat.models.SoundSettings;
import me.s0nd3r.sechat.utils.SoundUtil;

import org.bukkit.configuration.ConfigurationSection;

public class ChannelManager {

    private final SeChatPlugin plugin;
    private final List<ChatChannel> channels = new ArrayList<>();
    /**
     * Values are the canonical id returned by findById, not the caller's spelling.
     */
    private final Map<UUID, String> playerChannels = new ConcurrentHashMap<>();
    /**
     * The inner map goes from channel id to the time of last use in epoch milliseconds.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    /**
     * This is null only when no channel was loaded.
     */
    private ChatChannel defaultChannel;

    public ChannelManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        channels.clear();
        defaultChannel = null;
        ConfigurationSection sec = plugin.getConfigManager().channels().getConfigurationSection("channels");
        if (sec == null) return;

        // The defaults are read once and used as the fallback for every channel's own sound
        // section.
        SoundSettings defaultSound = SoundUtil.channelDefaults(plugin.getConfigManager().main());
        for (String key : sec.getKeys(false)) {
            ConfigurationSection channelSection = sec.getConfigurationSection(key);
            if (channelSection == null) continue;

            ChatChannel channel = new ChatChannel(
                    key,
                    channelSection.getString("name", key),
                    channelSection.getString("format", "{player}: {message}"),
                    channelSection.getString("prefix", ""),
                    channelSection.getInt("radius", -1),
                    channelSection.getLong("cooldown", 500),
                    channelSection.getString("permission", ""),
                    SoundUtil.fromSection(channelSection.getConfigurationSection("sound"), defaultSound)
            );
            channels.add(channel);
            // The first channel that reports isDefault wins; later ones are ignored.
            if (channel.isDefault() && defaultChannel == null) {
                defaultChannel = channel;
            }
        }

        // Without a marked default, the first channel in config order is used.
        if (defaultChannel == null && !channels.isEmpty()) {
            defaultChannel = channels.getFirst();
        }

        Set<String> validChannelIds = new HashSet<>();
        for (ChatChannel channel : channels) {
            validChannelIds.add(channel.getId());
        }

        // Choices whose id no longer resolves are dropped, and those players fall back to the
        // default channel.
        playerChannels.entrySet().removeIf(entry -> findById(entry.getValue()) == null);
        // Unlike findById, this check matches case exactly; "__legacy__" entries are always kept.
        cooldowns.values().forEach(playerCooldowns -> playerCooldowns.entrySet()
                .removeIf(entry -> !"__legacy__".equals(entry.getKey()) && !validChannelIds.contains(entry.getKey())));
        // Players left with no cooldown entries are removed entirely.
        cooldowns.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public ChatChannel findByPrefix(String message) {
        if (message == null || message.isEmpty()) return null;

        ChatChannel matched = null;
        // The longest match wins: with prefixes "!" and "!!", the message "!!hi" picks the "!!"
        // channel. Because the comparison is strict, the earlier channel keeps a tie, and empty
        // prefixes never match.
        int longestPrefixLength = -1;
        for (ChatChannel channel : channels) {
            String prefix = channel.getPrefix();
            if (prefix.isEmpty() || !message.startsWith(prefix)) {
                continue;
            }
            if (prefix.length() > longestPrefixLength) {
                matched = channel;
                longestPrefixLength = prefix.length();
            }
        }
        return matched;
    }

    public ChatChannel findById(String id) {
        // Players with no stored choice pass null here and so land on the default in
        // getPlayerChannel.
        if (id == null || id.isBlank()) return null;
        for (ChatChannel channel : channels) {
            if (channel.getId().equalsIgnoreCase(id)) return channel;
        }
        return null;
    }

    public ChatChannel getDefault() {
        return defaultChannel;
    }

    public ChatChannel getPlayerChannel(UUID playerId) {
        String channelId = playerChannels.get(playerId);
        ChatChannel channel = findById(channelId);
        return channel != null ? channel : defaultChannel;
    }

    public void setPlayerChannel(UUID playerId, String channelId) {
        ChatChannel channel = findById(channelId);
        // An unknown id clears the choice instead of storing it, so the player reverts to the
        // default channel.
        if (channel == null) {
            playerChannels.remove(playerId);
            return;
        }
        playerChannels.put(playerId, channel.getId());
    }

    public void clearPlayerState(UUID playerId) {
        playerChannels.remove(playerId);
        cooldowns.remove(playerId);
    }

    public boolean isCooldownReady(UUID playerId, String channelId, long cooldownMs) {
        // A zero or negative cooldown is always ready, and a missing entry counts as a last use at
        // time 0, which is always ready.
        if (cooldownMs <= 0) return true;
        Map<String, Long> playerCooldowns = cooldowns.get(playerId);
        if (playerCooldowns == null) return true;
        long lastUse = playerCooldowns.getOrDefault(channelId, 0L);
        // With a cooldown of 500 and a last use 300 ms ago, 300 >= 500 is false, so the player
        // must wait.
        return System.currentTimeMillis() - lastUse >= cooldownMs;
    }

    public boolean isCooldownReady(UUID playerId, long cooldownMs) {
        return isCooldownReady(playerId, "__legacy__", cooldownMs);
    }

    public void markCooldown(UUID playerId, String channelId) {
        Map<String, Long> playerCooldowns = cooldowns.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>());
        playerCooldowns.put(channelId, System.currentTimeMillis());
    }

    public void markCooldown(UUID playerId) {
        markCooldown(playerId, "__legacy__");
    }

    public long getRemainingCooldown(UUID playerId, String channelId, long cooldownMs) {
        Map<String, Long> playerCooldowns = cooldowns.get(playerId);
        if (playerCooldowns == null) return 0;
        long lastUse = playerCooldowns.getOrDefault(channelId, 0L);
        // With the same numbers this gives 500 - 300 = 200 ms; once time has passed it is clamped
        // to 0 and never goes negative.
        return Math.max(0, cooldownMs - (System.currentTimeMillis() - lastUse));
    }

    public long getRemainingCooldown(UUID playerId, long cooldownMs) {
        return getRemainingCooldown(playerId, "__legacy__", cooldownMs);
    }

    public String stripPrefix(ChatChannel channel, String message) {
        // Only a non-empty prefix at the start is removed, and the rest is trimmed, so "!! hi"
        // becomes "hi"; a null channel returns the message unchanged.
        if (channel != null && !channel.getPrefix().isEmpty() && message.startsWith(channel.getPrefix())) {
            return message.substring(channel.getPrefix().length()).trim();
        }
        return message;
    }

    public List<ChatChannel> getChannels() {
        // This is a read-only view of the live list, so it reflects later reloads.
        return Collections.unmodifiableList(channels);
    }

    public int getChannelCount() {
        return channels.size();
    }
}
