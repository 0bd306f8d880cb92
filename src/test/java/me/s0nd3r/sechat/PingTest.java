/*
 * Drives chat lines through the running plug-in and checks how @name pings are coloured and which
 * sounds they play, judged by what Bob receives; start() gives every test the same files and the
 * same two players.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PingTest {

    static TestServer start(Path run) throws Exception {
        return TestServer.start(run, "config.yml", ChatChannelsTest.PLAIN, "moderation.yml", ChatChannelsTest.NO_MOD,
                "channels.yml", "channels: {global: {sound: {enabled: true, sound: ENTITY_EXPERIENCE_ORB_PICKUP}}}\n")
                .lines("join Alice", "join Bob", "perm Alice sechat.bypass.cooldown true");
    }

    @Test
    void pingsColourAndSoundAndChannelSound(@TempDir Path run) throws Exception {
        TestServer s = start(run);
        // The expected list traces each case: @Bob turns yellow with the level-up sound;
        // @everyone, the unknown @Zed and Alice's self-ping do nothing until Alice is op, then
        // @everyone turns red with the dragon growl; !yo lands in [G] with the orb sound set in
        // channels.yml.
        s.lines("chat Alice hi @Bob", "chat Alice @everyone", "chat Alice @Zed @Alice", "op Alice", "chat Alice @everyone", "chat Alice !yo");
        assertEquals(List.of("\u00A77[L] \u00A7aAlice\u00A7r\u00A77: \u00A7fhi \u00A7e@Bob\u00A7r", "(sound ENTITY_PLAYER_LEVELUP 0.8 1.2)",
                "\u00A77[L] \u00A7aAlice\u00A7r\u00A77: \u00A7f@everyone", "\u00A77[L] \u00A7aAlice\u00A7r\u00A77: \u00A7f@Zed @Alice",
                "\u00A77[L] \u00A7aAlice\u00A7r\u00A77: \u00A7f\u00A7c@everyone\u00A7r", "(sound ENTITY_ENDER_DRAGON_GROWL 1.0 0.8)",
                "\u00A76[G] \u00A7aAlice\u00A7r\u00A77: \u00A7fyo", "(sound ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.0)"), s.player("Bob").getReceived());
        // The sender hears none of these sounds.
        assertEquals(List.of(), s.seen("Alice").stream().filter(t -> t.startsWith("(sound")).toList());
        s.close();
    }

    @Test
    void namesMatchIgnoringCaseAndByPrefixOnce(@TempDir Path run) throws Exception {
        TestServer s = start(run);
        // Lower-case @bob and the prefix @Bo both become @Bob, yet Bob hears only one sound for
        // the message.
        s.lines("chat Alice @bob @Bo");
        assertEquals(List.of("[L] Alice: @Bob @Bob", "(sound ENTITY_PLAYER_LEVELUP 0.8 1.2)"), s.seen("Bob"));
        s.close();
    }
}
