/*
 * Drives chat through channel routing on a scripted server. PLAIN turns off copy-chat, the profile
 * hover and the update check, so lines arrive as plain strings. NO_MOD turns off the spam and
 * newcomer checks, so each line reaches its channel. One test covers a local channel's format,
 * range, per-channel cooldown and message errors. The other covers how a chat prefix, a switched
 * channel and a radius pick the channel that carries a line.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatChannelsTest {

    /**
     * Reused by other test classes in this package whenever they want uncoloured single-string
     * output.
     */
    static final String PLAIN = "update-checker: {enabled: false}\ncopy-chat: {enabled: false}\nplayer-profile: {enabled: false}\n";
    static final String NO_MOD = "anti-spam: {enabled: false}\nnew-player-chat: {enabled: false}\n";

    @Test
    void chatGoesThroughChannels(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run, "config.yml", PLAIN + "chat: {max-message-length: 20}\n", "moderation.yml", NO_MOD,
                "channels.yml", "channels: {local: {cooldown: 60000, format: '&7[L] %prefix%{player}%suffix% %player_world%: {message}'}}\n");
        // Dan stands 500 blocks away in the same world and Carl is in another world, so the local
        // line is expected to reach only Alice and Bob.
        s.lines("join Alice", "join Bob", "join Dan", "join Carl", "tp Dan world 500 64 0", "tp Carl world_nether",
                "prefix Alice [Admin]", "suffix Alice [VIP]", "chat Alice hi %player_name%");
        // Copy-chat and profile off give a plain line; the world colours the name; message placeholders need a permission.
        String local = "\u00A77[L] [Admin]\u00A7aAlice\u00A7r[VIP] world: hi ";
        assertEquals(List.of(local), s.player("Bob").getReceived());
        assertEquals(List.of(local), s.player("Alice").getReceived());
        assertEquals(List.of(), s.player("Dan").getReceived());
        assertEquals(List.of(), s.player("Carl").getReceived());

        // The '!' prefix sends the line to the global channel, which reaches all four players. The
        // placeholder in the message now resolves because Alice holds sechat.placeholders.
        s.lines("perm Alice sechat.placeholders true", "chat Alice !hey %player_name%");
        for (String name : List.of("Alice", "Bob", "Dan", "Carl")) {
            assertTrue(s.screen(name).endsWith("[G] [Admin]Alice[VIP]: hey Alice"), s.screen(name));
        }
        s.clear("Alice");
        // "again" falls inside the local channel's 60000 cooldown started by "hi". The 21-digit
        // line exceeds the limit of 20. Both '!' alone and a colour code followed only by a space
        // are reported as empty.
        s.lines("chat Alice again", "chat Alice !", "chat Alice 123456789012345678901", "perm Alice sechat.color true", "chat Alice &c ");
        assertEquals(List.of("Please wait", "Message cannot be empty.", "Message is too long (max 20 characters).",
                "Message cannot be empty."), s.seen("Alice").stream().map(t -> t.replaceAll(".*] |(?<=wait).*", "")).toList());
        // Bob holds only the earlier local and global lines, since none of Alice's rejected lines
        // reach him.
        assertEquals(2, s.seen("Bob").size());
        s.close();
    }

    @Test
    void longestPrefixWinsThenSwitchedChannelThenRadius(@TempDir Path run) throws Exception {
        // '!!' and '!' overlap, so staff is chosen only if the longer prefix is tried first; near
        // gets a radius of -5.
        TestServer s = TestServer.start(run, "config.yml", PLAIN, "moderation.yml", NO_MOD,
                "channels.yml", "channels: {global: {prefix: '!'}, staff: {prefix: '!!', format: '[S] {message}'},"
                        + " near: {prefix: '#', radius: -5, format: '[N] {message}'}}\n");
        // Alice bypasses the cooldown so her back-to-back lines are not dropped. The expected list
        // shows Bob receiving "four" at exactly 100 blocks, but not "five" once he stands at about
        // 100.005 blocks.
        s.lines("join Alice", "join Bob", "join Eve", "perm Alice sechat.bypass.cooldown true", "tp Bob world 100 64 0",
                "chat Alice !!one", "chat Alice !two", "cmd Alice /sechat channel staff", "chat Alice three",
                "cmd Alice /sechat channel local", "chat Alice four", "tp Bob world 100 64 1", "chat Alice five", "chat Alice #six");
        assertEquals(List.of("[S] one", "[G] Alice: two", "[S] three", "[L] Alice: four"), s.seen("Bob"));
        // A negative radius other than -1 counts as 0: the sender's own spot only.
        assertTrue(s.screen("Eve").endsWith("[N] six"), s.screen("Eve"));
        s.close();
    }
}
