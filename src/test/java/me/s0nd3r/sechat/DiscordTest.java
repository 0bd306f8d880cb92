/*
 * Checks the Discord bridge both ways. Chat is relayed to the configured channel id. Incoming
 * lines reach players only from that id, and the word filter is applied to them.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordTest {

    @Test
    void relaysBothWaysAndFiltersIncoming(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run, "config.yml",
                "discord:\n  enabled: true\n  channel-id: \"123\"\nupdate-checker:\n  enabled: false\n");
        s.lines("join Alice", "op Alice", "chat Alice hello");
        // Polled, since the outgoing relay line appears after the script finishes.
        TestServer.await(() -> s.output.contains("[discord #123] **Alice**: hello"), "the relay to Discord");
        s.clear("Alice");
        // The line from channel 999 is expected to be dropped. The tick runs before the check so
        // the incoming lines have been delivered.
        s.lines("discord 123 Carol hi there", "discord 999 Dave elsewhere", "discord 123 Carol you idiot", "tick 1");
        assertEquals(List.of("[Discord] Carol: hi there", "[Discord] Carol: you i***t"), s.seen("Alice"));
        s.close();
    }
}
