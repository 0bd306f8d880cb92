/*
 * Finds mentions in a chat message made with a configurable symbol, recolours them, and collects
 * the players to notify, returning everything as a PingResult. An everyone mention is handled
 * first over the whole text. Then each symbol followed by a word is looked up as a player name.
 * Callers use the returned list to play sounds through playPingSound or playEveryoneSound, which
 * resolve the sound name from config on every call.
 */
package me.s0nd3r.sechat.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PingManager {

    private final SeChatPlugin plugin;

    public PingManager(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    public PingResult process(Player sender, String message) {
        FileConfiguration cfg = plugin.getConfigManager().main();
        if (!cfg.getBoolean("ping-system.enabled", true)) {
            // With the feature off, the message is returned unchanged with an empty immutable
            // list.
            return new PingResult(message, List.of(), false);
        }

        List<Player> pinged = new ArrayList<>();
        boolean everyonePinged = false;
        String symbol = cfg.getString("ping-system.symbol", "@");
        // A blank symbol falls back to "@". Quoting makes symbols like "$" or "." match literally.
        if (symbol == null || symbol.isBlank()) symbol = "@";
        String escapedSymbol = Pattern.quote(symbol);
        String pingPermission = cfg.getString("ping-system.permission", "sechat.ping");
        String everyonePermission = cfg.getString("ping-system.everyone-permission", "sechat.ping.everyone");

        // A sender without the ping permission gets no recolouring or pings at all, including
        // everyone.
        if (!sender.hasPermission(pingPermission)) return new PingResult(message, pinged, false);

        // \b stops "@everyoneX" from counting as an everyone mention; \w+ captures letters, digits
        // and underscore.
        Pattern everyonePattern = Pattern.compile(
                escapedSymbol + "everyone\\b", Pattern.CASE_INSENSITIVE);
        Pattern pingPattern = Pattern.compile(
                escapedSymbol + "(\\w+)", Pattern.CASE_INSENSITIVE);

        Matcher everyoneMatcher = everyonePattern.matcher(message);
        // Without the everyone permission, "@everyone" stays as typed, and the loop below leaves
        // it alone instead of treating it as a name.
        if (everyoneMatcher.find() && sender.hasPermission(everyonePermission)) {
            String color = cfg.getString("ping-system.everyone-color", "&c");
            // The typed case is normalised: "@EVERYONE" becomes the coloured "@everyone" followed
            // by a reset.
            message = everyoneMatcher.replaceAll(
                    Matcher.quoteReplacement(ColorUtil.color(color + symbol + "everyone&r")));
            // Every online player except the sender is queued.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.equals(sender) && !pinged.contains(p)) pinged.add(p);
            }
            everyonePinged = true;
        }

        Matcher pingMatcher = pingPattern.matcher(message);
        StringBuffer buffer = new StringBuffer();
        while (pingMatcher.find()) {
            String playerName = pingMatcher.group(1);
            // After the everyone pass, the coloured "@everyone" still matches the word pattern, so
            // it is copied back untouched here.
            if ("everyone".equalsIgnoreCase(playerName)) {
                pingMatcher.appendReplacement(buffer, Matcher.quoteReplacement(pingMatcher.group(0)));
                continue;
            }

            // Because the lookup can match partial names, the output uses target.getName(): "@ste"
            // becomes "@Steve" when it resolves. Self-mentions and unknown names are kept as
            // typed.
            Player target = PlayerUtil.findPlayer(playerName);
            if (target != null && target.isOnline() && !target.equals(sender)) {
                String color = cfg.getString("ping-system.ping-color", "&e");
                pingMatcher.appendReplacement(buffer,
                        Matcher.quoteReplacement(ColorUtil.color(color + symbol + target.getName() + "&r")));
                // Prevents duplicates when a name is repeated or was already added by everyone.
                if (!pinged.contains(target)) pinged.add(target);
            } else {
                pingMatcher.appendReplacement(buffer, Matcher.quoteReplacement(pingMatcher.group(0)));
            }
        }
        pingMatcher.appendTail(buffer);
        message = buffer.toString();

        return new PingResult(message, pinged, everyonePinged);
    }

    public void playPingSound(Player player) {
        playSound(player, plugin.getConfigManager().main()
                .getString("ping-system.sound", "ENTITY_PLAYER_LEVELUP"), 0.8f, 1.2f);
    }

    public void playEveryoneSound(Player player) {
        playSound(player, plugin.getConfigManager().main()
                .getString("ping-system.everyone-sound", "ENTITY_ENDER_DRAGON_GROWL"), 1.0f, 0.8f);
    }

    /**
     * An unresolvable sound name is silent, and exceptions from playSound are swallowed so a sound
     * problem never stops message handling.
     */
    private void playSound(Player player, String soundName, float vol, float pitch) {
        Sound sound = SoundResolver.resolve(soundName);
        if (sound == null) return;
        try {
            player.playSound(player.getLocation(), sound, vol, pitch);
        } catch (Exception ignored) {}
    }
}
