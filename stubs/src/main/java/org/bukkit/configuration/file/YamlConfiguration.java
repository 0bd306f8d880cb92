// Stand-in for the Bukkit API: YAML files read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A reader that fails or holds no valid YAML gives an empty configuration, as on a server. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                text.append(buffer, 0, read);
            }
            Object loaded = new Yaml().load(text.toString());
            if (loaded instanceof Map<?, ?> values) {
                config.fill("", values);
            }
        } catch (IOException | RuntimeException exception) {
            Logger.getLogger("Server").warning("Cannot load configuration: " + exception.getMessage());
        }
        return config;
    }

    private void fill(String prefix, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> child) {
                createSection(path);
                fill(path + ".", child);
            } else {
                set(path, entry.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        String text = new Yaml(options).dump(toMap(this));
        return "{}\n".equals(text) ? "" : text;
    }

    private static Map<String, Object> toMap(MemorySection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            values.put(key, value instanceof MemorySection child ? toMap(child) : value);
        }
        return values;
    }
}
