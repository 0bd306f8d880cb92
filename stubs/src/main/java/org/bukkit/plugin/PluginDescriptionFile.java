// Stand-in for the Bukkit API: what a plug-in's plugin.yml says of it. Read as plain YAML maps,
// because permission names hold dots.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getVersion() {
        Object version = yaml.get("version");
        return version == null ? "" : version.toString();
    }

    /** The commands or permissions map, or an empty one. */
    public Map<?, ?> getMap(String name) {
        return yaml.get(name) instanceof Map<?, ?> map ? map : Map.of();
    }
}
