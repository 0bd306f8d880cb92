/*
 * Keeps the plugin's YAML files on disk in step with the copies bundled in the jar and holds the
 * loaded result of each. For each file, keys missing on disk are first copied in from the bundled
 * copy and saved, then the file is read and the bundled copy is attached as its defaults, so reads
 * of keys still absent fall back to the bundled values. A file missing on disk is copied whole
 * from the bundle, or created empty when none is bundled; loadAll must run before the accessors
 * return anything but null, and reloadAll swaps in fresh objects.
 */
package me.s0nd3r.sechat.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final SeChatPlugin plugin;
    /**
     * Null until loadAll runs; replaced by new instances on every reloadAll.
     */
    private FileConfiguration mainConfig;
    private FileConfiguration channelsConfig;
    private FileConfiguration moderationConfig;
    private FileConfiguration messagesConfig;
    private FileConfiguration autoMessagesConfig;
    private FileConfiguration commandsConfig;

    public ConfigManager(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The data folder and config.yml are created before merging because mergeBundledDefaults skips
     * a missing file. The other files are merged before loadOrCreate creates them, so on a first
     * run with a bundled copy they are copied whole and the merge does nothing; once a file
     * exists, the merge adds any keys the bundled copy has that the file lacks.
     */
    public void loadAll() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        File mainConfigFile = new File(plugin.getDataFolder(), "config.yml");
        if (!mainConfigFile.exists()) {
            copyResource("config.yml", mainConfigFile, "config.yml");
        }
        mergeBundledDefaults("config.yml", mainConfigFile);
        mainConfig = loadMainConfig();

        mergeBundledDefaults("channels.yml", new File(plugin.getDataFolder(), "channels.yml"));
        channelsConfig = loadOrCreate("channels.yml");
        mergeBundledDefaults("moderation.yml", new File(plugin.getDataFolder(), "moderation.yml"));
        moderationConfig = loadOrCreate("moderation.yml");
        mergeBundledDefaults("messages.yml", new File(plugin.getDataFolder(), "messages.yml"));
        messagesConfig = loadOrCreate("messages.yml");
        mergeBundledDefaults("automessages.yml", new File(plugin.getDataFolder(), "automessages.yml"));
        autoMessagesConfig = loadOrCreate("automessages.yml");
        mergeBundledDefaults("commands.yml", new File(plugin.getDataFolder(), "commands.yml"));
        commandsConfig = loadOrCreate("commands.yml");
    }

    /**
     * Unlike loadAll, no folder is made and config.yml is not copied; if config.yml was deleted,
     * the merge skips it and loadYamlFile fails, leaving an empty main config backed only by the
     * bundled defaults. plugin.reloadConfig refreshes the plugin's getConfig() object, which is
     * separate from mainConfig.
     */
    public void reloadAll() {
        plugin.reloadConfig();
        mergeBundledDefaults("config.yml", new File(plugin.getDataFolder(), "config.yml"));
        mainConfig = loadMainConfig();
        mergeBundledDefaults("channels.yml", new File(plugin.getDataFolder(), "channels.yml"));
        channelsConfig = loadOrCreate("channels.yml");
        mergeBundledDefaults("moderation.yml", new File(plugin.getDataFolder(), "moderation.yml"));
        moderationConfig = loadOrCreate("moderation.yml");
        mergeBundledDefaults("messages.yml", new File(plugin.getDataFolder(), "messages.yml"));
        messagesConfig = loadOrCreate("messages.yml");
        mergeBundledDefaults("automessages.yml", new File(plugin.getDataFolder(), "automessages.yml"));
        autoMessagesConfig = loadOrCreate("automessages.yml");
        mergeBundledDefaults("commands.yml", new File(plugin.getDataFolder(), "commands.yml"));
        commandsConfig = loadOrCreate("commands.yml");
    }

    /**
     * Creates the file when missing, then loads it; the bundled copy, if any, becomes the defaults
     * of the returned config.
     */
    private FileConfiguration loadOrCreate(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            // With no bundled copy an empty file is created instead, and loading it yields an
            // empty config.
            if (plugin.getResource(name) != null) {
                copyResource(name, file, name);
            } else {
                try {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    file.createNewFile();
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to create " + name + ".");
                }
            }
        }
        YamlConfiguration cfg = loadYamlFile(file, name);
        // A fresh stream is opened for the defaults, since the one copyResource used is already
        // closed.
        InputStream stream = plugin.getResource(name);
        if (stream != null) {
            try (
                InputStream ignored = stream;
                Reader defaultsReader = new InputStreamReader(stream, StandardCharsets.UTF_8)
            ) {
                cfg.setDefaults(YamlConfiguration.loadConfiguration(defaultsReader));
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load bundled defaults for " + name + ".");
            }
        }
        return cfg;
    }

    /**
     * Adds keys present in the bundled copy but absent from the file, saving only when something
     * was added, so an unchanged file is never rewritten. A missing file is skipped and left to
     * the create step.
     */
    private void mergeBundledDefaults(String resourceName, File file) {
        if (!file.exists()) {
            return;
        }

        // A file that cannot be read or parsed is left as it is. Merging into an empty copy would
        // count every default as missing and replace the admin's settings.
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Failed to load " + resourceName + ", leaving it unchanged: " + e.getMessage());
            return;
        }
        // Without a bundled copy there is nothing to merge against.
        YamlConfiguration defaults = loadBundledYaml(resourceName);
        if (defaults == null) {
            return;
        }

        boolean changed = mergeMissingValues(current, defaults, "");
        if (!changed) {
            return;
        }

        try {
            current.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to auto-update " + resourceName + ".");
        }
    }

    /**
     * Returns null when the jar has no such resource or it cannot be read; either way the caller
     * skips the merge.
     */
    private YamlConfiguration loadBundledYaml(String resourceName) {
        try (
            InputStream stream = plugin.getResource(resourceName)
        ) {
            if (stream == null) {
                return null;
            }
            try (Reader defaultsReader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(defaultsReader);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to load bundled defaults for " + resourceName + ".");
            return null;
        }
    }

    /**
     * Walks the defaults tree depth-first from path, copying each leaf the target lacks. target
     * has no defaults attached, so contains reports only what the file holds. Example: defaults
     * hold chat.format and chat.radius, the file only chat.format; the chat section exists, the
     * recursion adds chat.radius and true is returned. A list counts as a leaf, so an existing
     * list is kept whole rather than merged item by item.
     */
    private boolean mergeMissingValues(YamlConfiguration target, YamlConfiguration defaults, String path) {
        boolean changed = false;
        ConfigurationSection defaultsSection = path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
        if (defaultsSection == null) {
            return false;
        }

        for (String key : defaultsSection.getKeys(false)) {
            String childPath = path.isEmpty() ? key : path + "." + key;
            if (defaults.isConfigurationSection(childPath)) {
                // A missing section is created empty so the recursion below has a place to add its
                // keys; the contains check leaves a non-section value already at that path
                // untouched at this level.
                if (!target.isConfigurationSection(childPath) && !target.contains(childPath)) {
                    target.createSection(childPath);
                    changed = true;
                }
                // The recursive call is written first so it always runs; with changed first, ||
                // would skip it once changed was true.
                changed = mergeMissingValues(target, defaults, childPath) || changed;
                continue;
            }

            if (!target.contains(childPath)) {
                target.set(childPath, defaults.get(childPath));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Same as loadOrCreate for config.yml without the create step, since loadAll copies config.yml
     * itself.
     */
    private FileConfiguration loadMainConfig() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration cfg = loadYamlFile(file, "config.yml");
        InputStream stream = plugin.getResource("config.yml");
        if (stream != null) {
            try (
                InputStream ignored = stream;
                Reader defaultsReader = new InputStreamReader(stream, StandardCharsets.UTF_8)
            ) {
                cfg.setDefaults(YamlConfiguration.loadConfiguration(defaultsReader));
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to load bundled defaults for config.yml.");
            }
        }
        return cfg;
    }

    /**
     * Files.copy here does not replace an existing destination, so callers check existence first;
     * a missing resource or a failed copy leaves no file, only a warning.
     */
    private void copyResource(String resourceName, File destination, String displayName) {
        try (InputStream stream = plugin.getResource(resourceName)) {
            if (stream == null) {
                return;
            }
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            Files.copy(stream, destination.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create " + displayName + " from bundled defaults.");
        }
    }

    /**
     * A file that cannot be opened gives an empty config rather than an exception, so the bundled
     * defaults set afterwards supply every value.
     */
    private YamlConfiguration loadYamlFile(File file, String name) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to load " + name + ", using an empty configuration.");
            return new YamlConfiguration();
        }
    }

    /**
     * Each accessor returns the object from the latest load; after reloadAll, references taken
     * earlier still hold the old values.
     */
    public FileConfiguration main() {
        return mainConfig;
    }

    public FileConfiguration channels() {
        return channelsConfig;
    }

    public FileConfiguration moderation() {
        return moderationConfig;
    }

    public FileConfiguration messages() {
        return messagesConfig;
    }

    public FileConfiguration autoMessages() {
        return autoMessagesConfig;
    }

    public FileConfiguration commands() {
        return commandsConfig;
    }
}
