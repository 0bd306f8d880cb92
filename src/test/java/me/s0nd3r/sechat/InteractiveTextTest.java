/*
 * Checks interactive chat components. The sender's name shows the configured profile lines on
 * hover and suggests a /msg command on click. Each part of the message copies the whole message.
 * Text between '||' shows as the mask symbol repeated to the configured length, with the secret in
 * its hover.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractiveTextTest {

    @Test
    void messageCopiesNameShowsProfileAndHiddenTextIsMasked(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run, "config.yml", "update-checker: {enabled: false}\nhidden-text: {symbol: '#', length: 3}\n"
                + "player-profile: {hover-lines: ['Name {player}', 'World {world}']}\n", "moderation.yml", ChatChannelsTest.NO_MOD);
        s.lines("join Alice", "join Bob", "chat Alice hi ||secret|| there");
        // The copied text is the raw message with its '||' markers intact.
        String copy = "{click COPY_TO_CLIPBOARD: hi ||secret|| there}";
        assertEquals(List.of("[L] «Alice»{hover: Name Alice / World world}{click SUGGEST_COMMAND: /msg Alice }: «hi »{hover: Click to copy}"
                + copy + "«###»{hover: secret}" + copy + "« there»{hover: Click to copy}" + copy), s.seen("Bob"));
        s.close();
    }
}
