/*
 * Relays chat in both directions between the server and one Discord text channel through
 * DiscordSRV. initialize must run first: it loads every setting, rebuilds the forwarded-channel
 * set and subscribes to DiscordSRV once, but only when the bridge is enabled and a channel id is
 * set. Outgoing chat goes through sendToDiscord, which applies the flags and the channel filter
 * and then formats and queues the post off the main thread. Incoming Discord posts reach
 * onDiscordMessage, which filters, sanitizes and optionally moderates them, then broadcasts them
 * on the main thread. shutdown undoes the subscription.
 */
package me.s0nd3r.sechat.discord;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ChatChannel;
import me.s0nd3r.sechat.utils.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class DiscordBridge {

    private final SeChatPlugin plugin;
    /**
     * Holds trimmed, lower-cased chat channel ids, so shouldForward can match them without regard
     * to case; blank entries are never stored.
     */
    private final Set<String> forwardedChannels = new HashSet<>();
    private boolean enabled;
    private boolean sendEnabled;
    private boolean receiveEnabled;
    private boolean forwardAllChannels;
    /**
     * Guards against subscribing twice when initialize runs again, and lets shutdown unsubscribe
     * only when a subscription exists.
     */
    private boolean subscribed;
    private String channelId;
    private String minecraftFormat;
    private String discordFormat;

    public DiscordBridge(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        this.enabled = plugin.getConfigManager().main().getBoolean("discord.enabled", false);
        this.sendEnabled = plugin.getConfigManager().main().getBoolean("discord.send-enabled", true);
        this.receiveEnabled = plugin.getConfigManager().main().getBoolean("discord.receive-enabled", true);
        this.forwardAllChannels = plugin.getConfigManager().main().getBoolean("discord.forward-all-channels", true);
        // A blank id stops sending to Discord, and initialize then skips the subscription.
        this.channelId = plugin.getConfigManager().main().getString("discord.channel-id", "").trim();
        this.minecraftFormat = plugin.getConfigManager().main().getString("discord.minecraft-format", "&7[&9Discord&7] &f{user}&7: &f{message}");
        this.discordFormat = plugin.getConfigManager().main().getString("discord.discord-format", "**{player}**: {message}");

        // The set is cleared first, so entries removed from the config do not survive a reload.
        forwardedChannels.clear();
        List<String> configuredChannels = plugin.getConfigManager().main().getStringList("discord.forward-channels");
        configuredChannels.stream()
                .map(String::trim)
                .map(String::toLowerCase)
                .filter(value -> !value.isBlank())
                .forEach(forwardedChannels::add);

        // The settings above are still refreshed even when the bridge stays off. Each handler
        // checks enabled itself, so an earlier subscription stays inert after a reload that turns
        // the bridge off.
        if (!enabled || channelId.isBlank()) {
            return;
        }
        if (!subscribed) {
            DiscordSRV.api.subscribe(this);
            subscribed = true;
        }
        plugin.getLogger().info("Discord bridge enabled.");
    }

    public void sendToDiscord(Player player, String message) {
        sendToDiscord(player, null, message);
    }

    /**
     * A null channel skips the per-channel filter, as the two-argument overload does, and shows as
     * "global" in the {channel} placeholder.
     */
    public void sendToDiscord(Player player, ChatChannel channel, String message) {
        if (!enabled || !sendEnabled || channelId.isBlank()) {
            return;
        }
        if (channel != null && !shouldForward(channel.getId())) {
            return;
        }

        // The channel lookup and the send run asynchronously, and any exception is logged as a
        // warning instead of reaching the chat thread.
        plugin.runAsync(() -> {
            try {
                TextChannel textChannel = DiscordUtil.getTextChannelById(channelId);
                if (textChannel == null) {
                    return;
                }
                // With the default format, player Steve and message "hi", the result is
                // "**Steve**: hi". {channel} is filled in only when the configured format uses it.
                String formatted = discordFormat
                        .replace("{player}", player.getName())
                        .replace("{message}", ColorUtil.strip(message))
                        .replace("{channel}", channel != null ? channel.getName() : "global");
                textChannel.sendMessage(formatted).queue();
            } catch (Exception exception) {
                plugin.getLogger().warning("Failed to send a message to Discord: " + exception.getMessage());
            }
        });
    }

    /**
     * DiscordSRV calls this for guild messages only while the bridge is subscribed.
     */
    @Subscribe
    public void onDiscordMessage(DiscordGuildMessageReceivedEvent event) {
        if (!enabled || !receiveEnabled) {
            return;
        }
        if (!event.getChannel().getId().equals(channelId)) {
            return;
        }
        // Bot authors are skipped, which keeps bot-posted text from being rebroadcast in game.
        if (event.getAuthor().isBot()) {
            return;
        }
        // Uses the server display name when the author is a guild member, otherwise the account
        // name.
        String username = sanitizeIncomingText(event.getMember() != null ? event.getMember().getEffectiveName() : event.getAuthor().getName());
        String rawMessage = sanitizeIncomingText(event.getMessage().getContentDisplay());
        // When moderation is on, only the bad-word filter is applied. If that leaves the text
        // blank, the check below drops the message.
        String message = plugin.getModerationManager() != null && plugin.getConfigManager().main().getBoolean("discord.moderate-incoming", true)
                ? plugin.getModerationManager().filterBadWordsOnly(rawMessage)
                : rawMessage;
        if (message.isBlank()) {
            return;
        }
        // The format is colorized before the user and message are inserted, so Discord text never
        // gets color-code translation.
        String formatted = ColorUtil.color(minecraftFormat)
                .replace("{user}", username)
                .replace("{message}", message);
        // The broadcast is handed to the main thread through the Bukkit scheduler.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(formatted));
    }

    public void shutdown() {
        if (subscribed) {
            DiscordSRV.api.unsubscribe(this);
            subscribed = false;
        }
    }

    /**
     * This parameter is a chat channel id, not the Discord channel id field it shadows; it is
     * lower-cased to match the stored set.
     */
    private boolean shouldForward(String channelId) {
        if (forwardAllChannels) {
            return true;
        }
        return forwardedChannels.contains(channelId.toLowerCase());
    }

    // Strips line breaks, color/format codes and placeholders from Discord text and caps its length.
    private String sanitizeIncomingText(String value) {
        // Null or blank input becomes an empty string, which onDiscordMessage then drops.
        if (value == null || value.isBlank()) {
            return "";
        }
        String sanitized = value.replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\u00A7', ' ')
                .trim();
        // The legacy codes are removed before the hex codes. For example, "&ahello &#FF0000x"
        // becomes "hello &#FF0000x" here and then "hello x" on the next line.
        sanitized = sanitized.replaceAll("&([0-9a-fA-Fk-oK-OrR])", "");
        sanitized = sanitized.replaceAll("&#([A-Fa-f0-9]{6})", "");
        // Removes percent-wrapped tokens that contain no spaces, such as "%player_name%". "50% off
        // 10%" is kept, because the text between its percent signs contains spaces.
        sanitized = sanitized.replaceAll("%[^%\\s]+%", "");
        // The cap applies after stripping, so a 300-character result keeps only its first 256
        // characters.
        int maxLength = 256;
        if (sanitized.length() > maxLength) {
            sanitized = sanitized.substring(0, maxLength);
        }
        return sanitized;
    }
}
