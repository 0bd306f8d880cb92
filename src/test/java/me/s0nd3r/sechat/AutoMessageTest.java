/*
 * Checks the timed announcer against a scripted test server. With a one-second interval, each
 * twenty-tick step sends the next message group to every online player, in file order. Hover and
 * click markers inside a message become component events on the delivered line.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoMessageTest {

    @Test
    void autoMessagesGoToEveryoneInOrder(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run, "automessages.yml", "auto-messages:\n  interval: 1\n  messages:\n"
                + "    a: ['&eSite hoverText={&7Open it} clickEvent={open_url;https://example.org}']\n"
                + "    b: ['No click clickEvent={open_url} here', 'Bad clickEvent={fly;x} action']\n");
        // Both players join before the first twenty ticks pass, so both are expected to receive
        // group a.
        s.lines("join Alice", "join Bob", "tick 20");
        String first = "«Site»{hover: Open it}{click OPEN_URL: https://example.org}";
        assertEquals(List.of(first), s.seen("Alice"));
        assertEquals(List.of(first), s.seen("Bob"));
        // A click marker without ';' or with an unknown action gives no click, and the marker goes.
        s.lines("tick 20");
        assertEquals(List.of(first, "No click here", "Bad action"), s.seen("Bob"));
        s.close();
    }
}
