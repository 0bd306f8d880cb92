// Stand-in for the Bukkit API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Has far fewer methods than Bukkit's Plugin.
 */
public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    PluginDescriptionFile getDescription();
}
