// Stand-in for the Bukkit API: the base class of a plug-in, set up by the host that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the host once, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.loader = loader;
        this.logger = Logger.getLogger(description.getName() + "@" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The level is printed only from WARNING (900) up, so INFO lines show none, unlike
                // a Bukkit console, which tags every line with its level.
                String level = record.getLevel().intValue() >= 900 ? " " + record.getLevel().getName() : "";
                server.print("[" + description.getName() + "]" + level + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    protected File getFile() {
        return file;
    }

    /** A resource of this plug-in's own jar (or folder), or null. */
    public InputStream getResource(String name) {
        URL url = loader.findResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** This plug-in's own command of that name, or null. */
    public PluginCommand getCommand(String name) {
        // Tries only the prefixed label and lower-cases no name; Bukkit lower-cases both names and
        // tries the plain label first.
        Command command = server.getCommandMap().getCommand(description.getName() + ":" + name);
        return command instanceof PluginCommand own && own.getPlugin() == this ? own : null;
    }

    /** Reads config.yml of the data folder, with the bundled copy as its defaults. */
    public void reloadConfig() {
        File configFile = new File(dataFolder, "config.yml");
        try (Reader reader = configFile.exists() ? Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8) : Reader.nullReader()) {
            config = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException exception) {
            config = new YamlConfiguration();
        }
        InputStream bundled = getResource("config.yml");
        if (bundled != null) {
            try (Reader reader = new InputStreamReader(bundled, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ignored) {
            }
        }
    }
}
