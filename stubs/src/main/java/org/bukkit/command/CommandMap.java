// Stand-in for the Bukkit API: every known command, under its name, its aliases and
// "prefix:name".
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** A label that is taken already keeps its command; the prefixed form is always added. */
    public void register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.addFirst(command.getName());
        for (String label : labels) {
            String lower = label.toLowerCase(Locale.ROOT);
            known.putIfAbsent(lower, command);
            known.put(prefix + ":" + lower, command);
        }
    }

    public Command getCommand(String name) {
        return name == null ? null : known.get(name.toLowerCase(Locale.ROOT));
    }

    public List<String> getLabels() {
        return known.keySet().stream().sorted().toList();
    }

    /** Returns false when no command has that label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        String[] args = commandLine.trim().isEmpty() || parts.length == 1
                ? new String[0] : Arrays.copyOfRange(parts, 1, parts.length);
        command.execute(sender, parts[0], args);
        return true;
    }
}
