/*
 * Shows a player's chat message as a floating label that rides on the player for a configured
 * time. show formats the text by masking hidden spans, applying the format template and capping
 * the length, then moves to the main thread. There createHologram replaces any existing label,
 * spawns a TextDisplay or armor stand, mounts it as a passenger and schedules its removal.
 * activeHolograms holds at most one ActiveHologram per player UUID, and removeById is the teardown
 * path used by the timer, quit, death, cleanup and shutdown. World changes and respawns rebuild
 * the label from its stored text one tick later.
 */
package me.s0nd3r.sechat.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.utils.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class ChatHologramManager implements Listener {

    // Matches hidden text written as ||text||
    private static final Pattern HIDDEN_PATTERN = Pattern.compile("\\|\\|([^|]+)\\|\\|");

    private final SeChatPlugin plugin;
    /**
     * Keyed by player UUID. createHologram removes any old entry before putting the new one, so a
     * player never has two labels tracked at once.
     */
    private final Map<UUID, ActiveHologram> activeHolograms = new ConcurrentHashMap<>();

    public ChatHologramManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        // Registering here makes the world-change, respawn and death handlers live from
        // construction until shutdown unregisters them.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void show(Player player, String message) {
        if (player == null || message == null) {
            return;
        }
        // Config is read on every call rather than cached, so a changed setting applies to the
        // next message.
        if (!plugin.getConfigManager().main().getBoolean("hologram-chat.enabled", true)) {
            return;
        }

        String formattedMessage = formatHologramMessage(message);
        // Nothing is spawned when the formatted text is blank after ColorUtil.strip, for example
        // when the template produces only colour codes.
        if (ColorUtil.strip(formattedMessage).isBlank()) {
            return;
        }

        // Entity spawning has to run on the server thread. Callers on another thread are handed to
        // plugin.runSync, while main-thread callers spawn at once so the label appears in the same
        // tick.
        if (Bukkit.isPrimaryThread()) {
            createHologram(player, formattedMessage);
            return;
        }

        plugin.runSync(() -> createHologram(player, formattedMessage));
    }

    public void cleanup(UUID playerId) {
        if (playerId == null) {
            return;
        }

        // May be called from any thread; the removal itself always runs on the main thread.
        Runnable task = () -> removeById(playerId);

        if (Bukkit.isPrimaryThread()) {
            task.run();
            return;
        }

        plugin.runSync(task);
    }

    public void shutdown() {
        Runnable task = this::removeAllHolograms;
        if (Bukkit.isPrimaryThread()) {
            // Handlers are unregistered before the labels are removed, so a later world change or
            // respawn has no listener left to recreate one.
            HandlerList.unregisterAll(this);
            task.run();
            return;
        }

        plugin.runSync(() -> {
            HandlerList.unregisterAll(this);
            task.run();
        });
    }

    private void createHologram(Player player, String message) {
        // Re-checked because a runSync hop may run after the player has already left.
        if (player == null || !player.isOnline()) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Dropping the previous label first also cancels its timer, so the new message gets a full
        // duration instead of being cut short by the old task.
        removeById(playerId);

        FileConfiguration cfg = plugin.getConfigManager().main();
        HologramMode mode =
                HologramMode.fromConfig(cfg.getString("hologram-chat.mode", "TEXT_DISPLAY"));

        // Raises the spawn point above the player's position; with the default 4.0 the entity
        // spawns four blocks up before being mounted.
        float heightOffset = (float) cfg.getDouble("hologram-chat.y-offset", 4.0);
        List<Entity> hologramEntities = new ArrayList<>();

        if (mode == HologramMode.TEXT_DISPLAY) {
            // Values below 1 for max-words-per-line are treated as 1. TEXT_DISPLAY joins the
            // chunks with newlines, so with 6 words per line a 14-word message shows as lines of
            // 6, 6 and 2 words.
            List<String> lines = splitMessageIntoLines(
                    message,
                    Math.max(1, cfg.getInt("hologram-chat.max-words-per-line", 6))
            );
            String multiline = String.join("\n", lines);

            Location spawnLocation = player.getLocation().clone().add(0.0, heightOffset, 0.0);
            Entity entity = spawnTextDisplay(player, spawnLocation, multiline);
            attachAsPassenger(player, entity);
            hologramEntities.add(entity);
        } else {
            List<String> lines = splitMessageIntoLines(
                    message,
                    Math.max(1, cfg.getInt("hologram-chat.max-words-per-line", 6))
            );
            // An armor stand name is one line, so the chunks are rejoined with spaces; the net
            // effect here is only that runs of spaces collapse to one.
            String singleLine = String.join(" ", lines);

            Location spawnLocation = player.getLocation().clone().add(0.0, heightOffset, 0.0);
            Entity entity = spawnArmorStand(player, spawnLocation, singleLine);
            attachAsPassenger(player, entity);
            hologramEntities.add(entity);
        }

        // Lifetime is at least 20 ticks; the default of 80 ticks is four seconds at the normal 20
        // ticks per second.
        long durationTicks = Math.max(20L, cfg.getLong("hologram-chat.duration-ticks", 80L));
        // The timer only removes whatever entry exists for this UUID. Because any newer label
        // cancels this task first, a stale timer cannot remove a newer label.
        BukkitTask removeTask = Bukkit.getScheduler().runTaskLater(plugin, () -> removeById(playerId), durationTicks);

        // The stored message is already formatted, so recreateMountedHologram can respawn the same
        // text without masking or truncating it again.
        activeHolograms.put(playerId, new ActiveHologram(hologramEntities, mode, removeTask, message));
    }

    private Entity spawnArmorStand(Player player, Location location, String line) {
        ArmorStand stand = (ArmorStand) player.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
        stand.setVisible(false);
        stand.setGravity(false);
        // Not persistent, so the stand is not saved with the chunk if the server stops before the
        // timer fires.
        stand.setPersistent(false);
        stand.setCustomName(applyTextStyle(line));
        stand.setCustomNameVisible(true);
        // Each optional setter has its own try block, so a server API that lacks one method still
        // gets the others applied. NoSuchMethodError is what the JVM throws when a linked method
        // is absent at runtime.
        try {
            stand.setCanPickupItems(false);
        } catch (NoSuchMethodError ignored) {
        }
        try {
            stand.setMarker(true);
        } catch (NoSuchMethodError ignored) {
        }
        try {
            stand.setSmall(true);
        } catch (NoSuchMethodError ignored) {
        }
        try {
            stand.setInvulnerable(true);
        } catch (NoSuchMethodError ignored) {
        }
        try {
            stand.setCollidable(false);
        } catch (NoSuchMethodError ignored) {
        }
        return stand;
    }

    private Entity spawnTextDisplay(Player player, Location location, String line) {
        FileConfiguration cfg = plugin.getConfigManager().main();
        float xOffset = (float) cfg.getDouble("hologram-chat.x-offset", 0.0);
        float yOffset = (float) cfg.getDouble("hologram-chat.y-offset", 4.0);
        float zOffset = (float) cfg.getDouble("hologram-chat.z-offset", 0.0);

        // The consumer form of spawn configures the display before it is added to the world, so it
        // never appears with default styling.
        return player.getWorld().spawn(location, TextDisplay.class, display -> {
            display.setText(applyTextStyle(line));
            display.setBillboard(Display.Billboard.CENTER);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            display.setPersistent(false);
            display.setInvulnerable(true);
            display.setShadowed(cfg.getBoolean("hologram-chat.shadowed", true));
            display.setSeeThrough(cfg.getBoolean("hologram-chat.see-through", false));
            display.setDefaultBackground(cfg.getBoolean("hologram-chat.default-background", false));
            display.setBackgroundColor(resolveBackgroundColor(cfg));
            // Zero interpolation and teleport durations make transform and position changes apply
            // instantly instead of being smoothed.
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(0);
            display.setTeleportDuration(0);
            display.setViewRange(32.0f);
            // The translation shifts where the text renders relative to the entity by the
            // configured x, y and z offsets, with no rotation and unit scale.
            display.setTransformation(new Transformation(
                    new Vector3f(xOffset, yOffset, zOffset),
                    new AxisAngle4f(0.0f, 0.0f, 0.0f, 1.0f),
                    new Vector3f(1.0f, 1.0f, 1.0f),
                    new AxisAngle4f(0.0f, 0.0f, 0.0f, 1.0f)
            ));
        });
    }

    private void attachAsPassenger(Player player, Entity entity) {
        // If either entity is no longer valid, or the server rejects the passenger with
        // IllegalStateException, the label stays where it spawned until its timer removes it.
        if (player == null || entity == null || !player.isValid() || !entity.isValid()) {
            return;
        }
        try {
            player.addPassenger(entity);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Splits on single spaces and skips blank pieces. With max 2, "a  b c" gives the pieces a, "",
     * b, c and the lines "a b" and "c". If there is no non-blank word, the original message is
     * returned as the only line, so callers never get an empty list.
     */
    private List<String> splitMessageIntoLines(String message, int maxWordsPerLine) {
        List<String> lines = new ArrayList<>();
        String[] words = message.split(" ");
        StringBuilder currentLine = new StringBuilder();
        int wordCount = 0;

        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (wordCount >= maxWordsPerLine && currentLine.length() > 0) {
                lines.add(currentLine.toString().trim());
                currentLine = new StringBuilder();
                wordCount = 0;
            }
            currentLine.append(word).append(' ');
            wordCount++;
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString().trim());
        }

        return lines.isEmpty() ? List.of(message) : lines;
    }

    public void removeHologram(Player player) {
        if (player == null) {
            return;
        }
        removeById(player.getUniqueId());
    }

    public void removeAllHolograms() {
        // Iterates a copy of the keys because removeById removes from the map during the loop.
        for (UUID playerId : new ArrayList<>(activeHolograms.keySet())) {
            removeById(playerId);
        }
    }

    public void onPlayerQuit(Player player) {
        if (player == null) {
            return;
        }
        removeById(player.getUniqueId());
    }

    private void removeById(UUID playerId) {
        // Removing the entry first means repeated calls for the same player, from timer, quit or
        // death, find nothing and return at once.
        ActiveHologram hologram = activeHolograms.remove(playerId);
        if (hologram == null) {
            return;
        }
        if (hologram.removeTask() != null) {
            hologram.removeTask().cancel();
        }

        for (Entity entity : hologram.entities()) {
            if (entity != null && entity.isValid()) {
                if (entity.getVehicle() != null) {
                    entity.leaveVehicle();
                }
                entity.remove();
            }
        }
    }

    /**
     * Masking runs before the template is applied, so hidden spans never reach the length check or
     * the display. Length is measured on the stripped text; past the cap the result is that
     * stripped text, cut and prefixed with the text colour.
     */
    private String formatHologramMessage(String message) {
        FileConfiguration cfg = plugin.getConfigManager().main();
        String masked = maskHiddenText(message);

        String formatted = cfg.getString("hologram-chat.format", "{message}")
                .replace("{message}", masked);

        String plain = ColorUtil.strip(formatted);
        int maxLength = Math.max(10, cfg.getInt("hologram-chat.max-length", 80));
        if (plain.length() <= maxLength) {
            return formatted;
        }

        String textColor = cfg.getString("hologram-chat.text-color", "&f");
        // With a cap of 10, plain text "hello wonderful world" becomes "hello wond..." and is
        // returned as "&fhello wond..." with the default colour.
        String truncatedPlain = plain.substring(0, maxLength) + "...";
        return (textColor != null ? textColor : "") + truncatedPlain;
    }

    private String applyTextStyle(String line) {
        FileConfiguration cfg = plugin.getConfigManager().main();
        String color = cfg.getString("hologram-chat.text-color", "&f");
        // The colour prefix is added once at the start, so for TEXT_DISPLAY a multi-line string
        // gets it only before its first line.
        return ColorUtil.color((color == null ? "" : color) + line);
    }

    /**
     * Returns fully transparent black unless the background is enabled and its colour parses.
     * RRGGBBAA has its alpha moved first for fromARGB, and RRGGBB gives an opaque colour. Any
     * other length or a non-hex digit falls back to transparent; for example, "#00000080" gives
     * red, green and blue 0 with alpha 128.
     */
    private Color resolveBackgroundColor(FileConfiguration cfg) {
        if (!cfg.getBoolean("hologram-chat.background.enabled", false)) {
            return Color.fromARGB(0, 0, 0, 0);
        }

        String raw = cfg.getString("hologram-chat.background.color", "#00000080");
        if (raw == null || raw.isBlank()) {
            return Color.fromARGB(0, 0, 0, 0);
        }

        raw = raw.trim();
        if (raw.startsWith("#")) {
            raw = raw.substring(1);
        }

        try {
            if (raw.length() == 8) {
                int red = Integer.parseInt(raw.substring(0, 2), 16);
                int green = Integer.parseInt(raw.substring(2, 4), 16);
                int blue = Integer.parseInt(raw.substring(4, 6), 16);
                int alpha = Integer.parseInt(raw.substring(6, 8), 16);
                return Color.fromARGB(alpha, red, green, blue);
            }
            if (raw.length() == 6) {
                int red = Integer.parseInt(raw.substring(0, 2), 16);
                int green = Integer.parseInt(raw.substring(2, 4), 16);
                int blue = Integer.parseInt(raw.substring(4, 6), 16);
                return Color.fromRGB(red, green, blue);
            }
        } catch (IllegalArgumentException ignored) {
        }

        return Color.fromARGB(0, 0, 0, 0);
    }

    /**
     * Every matched span becomes the symbol repeated length times, whatever the span's own length,
     * so the hidden text's size is not shown. quoteReplacement keeps a configured symbol
     * containing $ or \ from being read as a group reference.
     */
    private String maskHiddenText(String message) {
        String symbol = plugin.getConfigManager().main().getString("hidden-text.symbol", "\u2588");
        int length = Math.max(1, plugin.getConfigManager().main().getInt("hidden-text.length", 7));
        Matcher matcher = HIDDEN_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(symbol.repeat(length)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        ActiveHologram hologram = activeHolograms.get(event.getPlayer().getUniqueId());
        if (hologram == null) {
            return;
        }

        // Deferred with runTask so the rebuild runs after the change has completed, and the label
        // respawns at the player's new location.
        Bukkit.getScheduler().runTask(plugin, () -> recreateMountedHologram(event.getPlayer()));
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        ActiveHologram hologram = activeHolograms.get(event.getPlayer().getUniqueId());
        if (hologram == null) {
            return;
        }

        // Death already removes the player's entry, so this acts only for a label that was created
        // after the death.
        Bukkit.getScheduler().runTask(plugin, () -> recreateMountedHologram(event.getPlayer()));
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Runs on the main thread, so the label and its timer are gone before the respawn event
        // fires.
        cleanup(event.getEntity().getUniqueId());
    }

    private void recreateMountedHologram(Player player) {
        if (player == null) {
            return;
        }

        ActiveHologram hologram = activeHolograms.get(player.getUniqueId());
        if (hologram == null) {
            return;
        }

        // Read before removeById deletes the entry. createHologram then starts a new timer with a
        // full duration, so a world change or respawn extends how long the message stays visible.
        String message = hologram.formattedMessage();
        removeById(player.getUniqueId());

        if (message == null || message.isBlank()) {
            return;
        }

        createHologram(player, message);
    }

}
