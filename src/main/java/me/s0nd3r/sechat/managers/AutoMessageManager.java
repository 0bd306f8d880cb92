/*
 * Loads groups of announcement lines from the auto-messages config and turns inline
 * hoverText={...} and clickEvent={...} markers into chat hover and click events. On a repeating
 * timer it broadcasts one group to every online player. load fills the group list and start
 * schedules broadcast as an asynchronous repeating task. broadcast picks a group at random or in
 * rotation and builds its components off the main thread. It then hands the sending to runSync.
 * The constructor only loads, so start must be called to begin broadcasting, and start cancels any
 * earlier task first.
 */
package me.s0nd3r.sechat.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.utils.ClickActionUtil;
import me.s0nd3r.sechat.utils.ColorUtil;
import me.s0nd3r.sechat.utils.LegacyComponents;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class AutoMessageManager {

    /**
     * Captures everything up to the first closing brace, so hover text cannot itself contain '}'.
     */
    private static final Pattern HOVER_PATTERN = Pattern.compile("hoverText=\\{([^}]*)\\}");
    /**
     * Group 1 is the text before the first ';' and group 2 the rest up to '}'; for example
     * "clickEvent={run_command;/spawn}" splits into "run_command" and "/spawn".
     */
    private static final Pattern CLICK_PATTERN = Pattern.compile("clickEvent=\\{([^;}]+);([^}]*)\\}");

    private final SeChatPlugin plugin;
    /**
     * Each inner list is one announcement whose lines are sent together, in order.
     */
    private final List<List<AutoMessageTemplate>> messages = new ArrayList<>();

    private BukkitTask task;
    /**
     * The next group to send in rotation mode.
     */
    private int index;
    private boolean random;
    private boolean enabled;

    public AutoMessageManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // Clearing and resetting the index means a reload restarts the rotation from the first
        // group.
        messages.clear();
        index = 0;

        FileConfiguration cfg = plugin.getConfigManager().autoMessages();
        enabled = cfg.getBoolean("auto-messages.enabled", true);
        random = cfg.getBoolean("auto-messages.random", false);
        if (!enabled) return;

        ConfigurationSection section = cfg.getConfigurationSection("auto-messages.messages");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            // Keys whose value is missing or not a string list read as an empty list and are
            // skipped.
            List<String> rawLines = cfg.getStringList("auto-messages.messages." + key);
            if (rawLines.isEmpty()) continue;

            List<AutoMessageTemplate> templates = new ArrayList<>();
            for (String rawLine : rawLines) {
                templates.add(parse(rawLine));
            }
            messages.add(templates);
        }
    }

    public void start() {
        stop();
        if (!enabled || messages.isEmpty()) return;

        // The interval is in seconds, and 20 ticks make one second, so 300 gives 6000 ticks; zero
        // or negative values fall to the one-second floor of 20 ticks.
        long intervalTicks = Math.max(20L,
                plugin.getConfigManager().autoMessages().getLong("auto-messages.interval", 300) * 20L);
        // The first broadcast comes after one full interval, not at once.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::broadcast,
                intervalTicks,
                intervalTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void broadcast() {
        if (messages.isEmpty()) return;

        List<AutoMessageTemplate> message;
        if (random) {
            // Random mode can pick the same group twice in a row.
            message = messages.get(ThreadLocalRandom.current().nextInt(messages.size()));
        } else {
            int currentIndex = index;
            message = messages.get(currentIndex);
            // The index wraps around, so with three groups the order is 0, 1, 2, 0.
            index = (currentIndex + 1) % messages.size();
        }

        List<BaseComponent[]> rendered = new ArrayList<>(message.size());
        for (AutoMessageTemplate template : message) {
            rendered.add(buildComponents(template));
        }

        plugin.runSync(() -> {
            // Sending happens on the main thread through runSync, over a snapshot of the player
            // list.
            List<? extends Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
            if (onlinePlayers.isEmpty()) return;

            // Render hover and click events once per line, but fan them out to online players on the main thread.
            for (BaseComponent[] components : rendered) {
                for (Player player : onlinePlayers) {
                    player.spigot().sendMessage(components);
                }
            }
        });
    }

    private AutoMessageTemplate parse(String rawLine) {
        Matcher hoverMatcher = HOVER_PATTERN.matcher(rawLine);
        Matcher clickMatcher = CLICK_PATTERN.matcher(rawLine);

        // Only the first hover marker and the first click marker in a line are used.
        String hoverText = hoverMatcher.find() ? hoverMatcher.group(1) : null;
        ClickEvent clickEvent = clickMatcher.find()
                ? ClickActionUtil.createClickEvent(clickMatcher.group(1), clickMatcher.group(2), null)
                : null;

        // Markers and the whitespace before them are removed, then the line is trimmed, so "Visit
        // us hoverText={Click}" shows as "Visit us". A click marker without ';' is still removed
        // but yields no click event.
        String displayText = rawLine
                .replaceAll("\\s*hoverText=\\{[^}]*\\}", "")
                .replaceAll("\\s*clickEvent=\\{[^}]*\\}", "")
                .trim();
        return new AutoMessageTemplate(displayText, hoverText, clickEvent);
    }

    private BaseComponent[] buildComponents(AutoMessageTemplate template) {
        // The legacy parts are added as extras of one empty parent, so the hover and click set on
        // the parent cover the whole line.
        TextComponent component = new TextComponent();
        for (BaseComponent part : LegacyComponents.fromLegacy(ColorUtil.color(template.displayText()))) {
            component.addExtra(part);
        }

        // A blank hover text adds no hover event.
        if (template.hoverText() != null && !template.hoverText().isBlank()) {
            component.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[]{ new Text(LegacyComponents.fromLegacy(ColorUtil.color(template.hoverText()))) }));
        }

        if (template.clickEvent() != null) {
            component.setClickEvent(template.clickEvent());
        }

        return new BaseComponent[]{ component };
    }
}
