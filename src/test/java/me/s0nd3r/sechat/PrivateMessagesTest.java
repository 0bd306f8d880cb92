/*
 * Checks /msg, /r, /msgtoggle, /ignore and /unignore between Alice and Bob by comparing each
 * player's plain text, with sounds and the clickable parts stripped. Every test gets a fresh
 * server with a zero private-message cooldown, and the server is closed after each test.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateMessagesTest {
    TestServer s;

    @BeforeEach
    void start(@TempDir Path run) throws Exception {
        // This config.yml replaces the harness default, so it has to turn the update check off
        // itself.
        s = TestServer.start(run, "config.yml", "private-messages:\n  cooldown: 0\nupdate-checker:\n  enabled: false\n")
                .lines("join Alice", "join Bob");
    }

    @AfterEach
    void stop() {
        s.close();
    }

    /** What the player was shown, sounds and the click-to-copy and hover parts dropped. */
    private List<String> plain(String name) {
        // Keeps the text between « and » and drops every {...} group right after it, so
        // «Bob»{a}{b} becomes Bob.
        return s.seen(name).stream().filter(line -> !line.startsWith("(sound"))
                .map(line -> line.replaceAll("«([^»]*)»(\\{[^}]*})*", "$1")).toList();
    }

    @Test
    void msgReplyToggleAndIgnore() throws Exception {
        // Bob's "off" is refused while Alice has messages toggled off, and "ignored" while she
        // ignores him; "back" arrives after /unignore.
        s.lines("cmd Bob /msg Alice hi", "cmd Alice /r hello",
                "cmd Alice /msgtoggle", "cmd Bob /msg Alice off", "cmd Alice /msgtoggle",
                "cmd Alice /ignore Bob", "cmd Bob /msg Alice ignored", "cmd Alice /unignore Bob", "cmd Bob /msg Alice back");
        assertEquals(List.of("[Bob -> PM] hi", "[PM -> Bob] hello",
                "[SeChat] You no longer receive private messages.", "[SeChat] You receive private messages again.",
                "[SeChat] Игрок Bob добавлен в игнор.", "[SeChat] Игрок Bob убран из игнора.", "[Bob -> PM] back"),
                plain("Alice"));
        assertEquals(List.of("[PM -> Alice] hi", "[Alice -> PM] hello",
                "[SeChat] Этот игрок временно отключил личные сообщения.", "[SeChat] Этот игрок вас игнорирует.",
                "[PM -> Alice] back"), plain("Bob"));
    }

    @Test
    void ignoreRulesAndBypassPermissions() throws Exception {
        // As op, Bob's "staff" gets past both Alice's toggle and her ignore; the two refusals Bob
        // sees afterwards show the toggle check runs before the ignore check, since with both
        // bypasses removed he gets the toggle notice.
        s.lines("cmd Alice /unignore Bob", "cmd Alice /ignore alice", "op Bob",
                "cmd Alice /msgtoggle", "cmd Alice /ignore Bob", "cmd Bob /msg Alice staff",
                "perm Bob sechat.ignore.bypass false", "cmd Bob /msg Alice no ignore bypass",
                "perm Bob sechat.pm.bypass.toggle false", "cmd Bob /msg Alice no toggle bypass");
        assertEquals(List.of("[SeChat] Игрок Bob не находится в игноре.", "[SeChat] Нельзя игнорировать самого себя.",
                "[SeChat] You no longer receive private messages.", "[SeChat] Игрок Bob добавлен в игнор.",
                "[Bob -> PM] staff"), plain("Alice"));
        assertEquals(List.of("[PM -> Alice] staff", "[SeChat] Этот игрок вас игнорирует.",
                "[SeChat] Этот игрок временно отключил личные сообщения."), plain("Bob"));
    }

    @Test
    void replyAfterVanillaTell() throws Exception {
        // A vanilla /tell from Alice is enough for Bob's /r to find her.
        s.lines("cmd Alice /tell Bob hi", "cmd Bob /r back");
        assertEquals(List.of("You whisper to Bob: hi", "[Bob -> PM] back"), plain("Alice"));
    }
}
