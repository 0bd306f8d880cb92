// Stand-in for DiscordSRV's API: looks up text channels; what they post goes to a replaceable sink.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.function.Consumer;

public final class DiscordUtil {

    /** Receives each posted line as {@code [discord #id] text}; the host replaces it with its printer. */
    public static volatile Consumer<String> output = System.out::println;

    private DiscordUtil() {
    }

    /** Any non-blank id names a channel; a null or blank id gives null. */
    public static TextChannel getTextChannelById(String id) {
        return id == null || id.isBlank() ? null : new TextChannel(id);
    }
}
