// Stand-in for the Bukkit API: the completions about to be sent for a typed buffer.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.CancellableEvent;

public class TabCompleteEvent extends CancellableEvent {
    private final CommandSender sender;
    private final String buffer;
    private List<String> completions;

    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.sender = sender;
        this.buffer = buffer;
        this.completions = new ArrayList<>(completions);
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        // Stores a copy, whereas Bukkit keeps the list it is given, so the caller's later edits
        // don't show.
        this.completions = new ArrayList<>(completions);
    }
}
