/*
 * Builds the clickable player-name chat component, with a hover card of live player details and a
 * configurable click action. Both the hover lines and the click value go through
 * formatProfileText. That method fills {…} tokens from the player's state, adds the Vault prefix
 * and suffix, runs PlaceholderAPI, and then translates colours. Config is read on each call, and
 * isEnabled lets callers skip the component when profiles are off.
 */
package me.s0nd3r.sechat.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import me.s0nd3r.sechat.SeChatPlugin;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PlayerProfileFormatter {

    private static final Attribute MAX_HEALTH_ATTRIBUTE = Attribute.MAX_HEALTH;
    /**
     * Default hover card (in Russian), used when player-profile.hover-lines is empty or missing.
     */
    private static final List<String> DEFAULT_HOVER_LINES = List.of(
            "&bПрофиль игрока",
            "&7Ник: &f{player}",
            "&7Мир: &f{world}",
            "&7HP: &c{health}&7/&c{max-health}",
            "&7Опыт: &a{exp-level} ур. &8(&f{exp-progress}%&8)",
            "&7Пинг: &e{ping}ms",
            "",
            "&eКлик: написать в ЛС"
    );
    /**
     * Formats first-played and last-played times in the server's default time zone.
     */
    private static final DateTimeFormatter DEFAULT_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final SeChatPlugin plugin;

    public PlayerProfileFormatter(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().main().getBoolean("player-profile.enabled", true);
    }

    /**
     * Formatting, including any events, is copied from the template first, so the hover and click
     * set afterwards replace the template's own events while its colour and style carry over.
     */
    public TextComponent createComponent(Player player, TextComponent template, String displayText) {
        TextComponent component = new TextComponent(resolveDisplayText(player, displayText));
        component.copyFormatting(template, ComponentBuilder.FormatRetention.ALL, true);
        component.setHoverEvent(buildHoverEvent(player));
        component.setClickEvent(buildClickEvent(player));
        return component;
    }

    private HoverEvent buildHoverEvent(Player player) {
        List<String> hoverLines = resolveHoverLines();
        // Lines are formatted one by one, joined with newlines and converted from legacy codes
        // into a single hover text.
        String joined = String.join("\n", hoverLines.stream().map(line -> formatProfileText(player, line)).toList());
        return new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{
                new Text(LegacyComponents.fromLegacy(joined))
        });
    }

    /**
     * A null event means no click action. This happens when the action is disabled, or when the
     * value is blank after removing colour codes, such as "&a" alone.
     */
    private ClickEvent buildClickEvent(Player player) {
        FileConfiguration cfg = plugin.getConfigManager().main();
        if (!cfg.getBoolean("player-profile.click-action.enabled", true)) {
            return null;
        }

        String value = formatProfileText(player, cfg.getString("player-profile.click-action.value", "/msg {player} "));
        if (ColorUtil.strip(value).isBlank()) {
            return null;
        }

        return ClickActionUtil.createClickEvent(
                cfg.getString("player-profile.click-action.type", "SUGGEST_COMMAND"),
                value,
                ClickEvent.Action.SUGGEST_COMMAND
        );
    }

    private List<String> resolveHoverLines() {
        List<String> configured = plugin.getConfigManager().main().getStringList("player-profile.hover-lines");
        return configured.isEmpty() ? DEFAULT_HOVER_LINES : configured;
    }

    /**
     * {level} and {exp-level} give the same value. getExp is a 0–1 fraction, so 0.456 shows as 46
     * for {exp-progress}. A negative ping is clamped to 0.
     */
    private String formatProfileText(Player player, String input) {
        String displayName = player.getDisplayName() != null && !player.getDisplayName().isBlank()
                ? player.getDisplayName()
                : player.getName();

        String result = input
                .replace("{player}", player.getName())
                .replace("{display-name}", displayName)
                .replace("{uuid}", player.getUniqueId().toString())
                .replace("{world}", player.getWorld().getName())
                .replace("{x}", String.valueOf(player.getLocation().getBlockX()))
                .replace("{y}", String.valueOf(player.getLocation().getBlockY()))
                .replace("{z}", String.valueOf(player.getLocation().getBlockZ()))
                .replace("{health}", formatDecimal(player.getHealth()))
                .replace("{max-health}", formatDecimal(resolveMaxHealth(player)))
                .replace("{food}", String.valueOf(player.getFoodLevel()))
                .replace("{level}", String.valueOf(player.getLevel()))
                .replace("{exp-level}", String.valueOf(player.getLevel()))
                .replace("{exp-progress}", formatPercent(player.getExp() * 100.0f))
                .replace("{exp-total}", String.valueOf(player.getTotalExperience()))
                .replace("{ping}", String.valueOf(Math.max(0, player.getPing())))
                .replace("{gamemode}", player.getGameMode().name())
                .replace("{first-played}", formatDate(player.getFirstPlayed()))
                .replace("{last-played}", formatDate(player.getLastPlayed()))
                .replace("%prefix%", VaultUtil.getPrefix(player))
                .replace("%suffix%", VaultUtil.getSuffix(player));

        result = PlaceholderUtil.apply(player, result);
        return ColorUtil.color(result);
    }

    /**
     * Falls back to the display or account name when the given text is blank, consists only of
     * colour codes, or still holds a percent or brace token, so unresolved template text never
     * becomes the visible name.
     */
    private String resolveDisplayText(Player player, String displayText) {
        String fallback = player.getDisplayName() != null && !player.getDisplayName().isBlank()
                ? player.getDisplayName()
                : player.getName();

        if (displayText == null || displayText.isBlank()) {
            return fallback;
        }

        String plain = ColorUtil.strip(displayText).trim();
        if (plain.isBlank() || PlaceholderUtil.containsPlaceholders(displayText) || displayText.contains("{")) {
            return fallback;
        }

        return displayText;
    }

    /**
     * If there is no attribute instance, current health is used, so the card shows, for example,
     * "14/14".
     */
    private double resolveMaxHealth(Player player) {
        if (MAX_HEALTH_ATTRIBUTE != null) {
            AttributeInstance attribute = player.getAttribute(MAX_HEALTH_ATTRIBUTE);
            if (attribute != null) {
                return attribute.getValue();
            }
        }
        return player.getHealth();
    }

    private String formatDate(long millis) {
        // Zero or a negative timestamp, such as an unknown first join, shows "-".
        if (millis <= 0L) {
            return "-";
        }
        return DEFAULT_DATE_FORMATTER.format(Instant.ofEpochMilli(millis));
    }

    /**
     * 20.0 and 19.996 give "20", and 7.5 gives "7.5"; Locale.US keeps the decimal point a dot.
     */
    private String formatDecimal(double value) {
        long rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.01) {
            return String.valueOf(rounded);
        }
        return String.format(Locale.US, "%.1f", value);
    }

    private String formatPercent(float value) {
        return String.valueOf(Math.round(value));
    }
}
