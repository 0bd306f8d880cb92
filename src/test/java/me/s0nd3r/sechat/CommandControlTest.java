/*
 * Tests command control. With commands.yml enabled, a blacklist or whitelist of command paths
 * hides commands from execution, from the list sent to a player and from tab completion. Cooldown
 * rules throttle commands unless the bypass permission is held, and the most specific rule wins.
 * Another test checks the reply to unknown commands with control off. The last one unit-checks
 * CommandPath parsing and prefix matching before running a whitelist. Replies come in Russian by
 * default.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.s0nd3r.sechat.managers.CommandControlManager.CommandPath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandControlTest {
    /**
     * The plug-in's own reply to an unknown command, as opposed to the host's English reply.
     */
    private static final String UNKNOWN = "[SeChat] Неизвестная команда. Используйте /help.";

    /** A cooldown reply; its seconds count down in real time, so they are only bounded. */
    private static boolean waitReply(String line, String command, int atMostSeconds) {
        // Matches the whole cooldown line, with the command quoted so its slash and spaces are
        // literal. A reply counting 7 seconds passes with atMostSeconds 7 and fails with 6.
        Matcher m = Pattern.compile("\\[SeChat] Подождите (\\d+) сек\\. перед повторным использованием команды "
                + Pattern.quote(command) + "\\.").matcher(line);
        return m.matches() && Integer.parseInt(m.group(1)) <= atMostSeconds;
    }

    private static String line(TestServer s, String start) {
        // Throws NoSuchElementException when no output line starts with start, which fails the
        // test.
        return s.output.stream().filter(l -> l.startsWith(start)).findFirst().orElseThrow();
    }

    @Test
    void hidesCommandsAndAppliesCooldowns(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run, "commands.yml",
                "commands:\n  enabled: true\n  visibility:\n    blacklist: [msg, sechat channel]\n");
        // Per the assertions, msg is hidden from Alice both as /msg and as /sechat:msg, while Bob,
        // who is op, still sends it. Alice's second broadcast hits the cooldown. Her third passes
        // once she holds the cooldown bypass.
        s.lines("join Alice", "join Bob", "op Bob", "perm Alice sechat.broadcast true",
                "cmd Alice /msg Bob hi", "cmd Alice /sechat:msg Bob hi", "cmd Bob /msg Alice yo",
                "cmd Alice /broadcast one", "cmd Alice /broadcast two",
                "perm Alice sechat.commands.cooldown.bypass true", "cmd Alice /broadcast three",
                "commands Alice", "commands Bob", "tab Alice /", "tab Alice /sechat ");
        List<String> alice = s.seen("Alice");
        String bob = s.screen("Bob");
        assertEquals("[SeChat] Эта команда скрыта или недоступна.", alice.get(0));
        // The namespaced form gets the same hidden reply as the bare one.
        assertEquals(alice.get(0), alice.get(1));
        assertFalse(bob.contains("Alice -> PM"), bob);
        assertTrue(alice.get(2).startsWith("[Bob -> PM] «yo»"), alice.get(2));
        assertTrue(alice.stream().anyMatch(l -> waitReply(l, "/broadcast two", 10)), alice.toString());
        assertTrue(bob.contains("[Broadcast] one") && !bob.contains("two") && bob.contains("[Broadcast] three"), bob);
        // Counts msg only as a whole list entry, followed by a comma or the end of the line, so
        // msgtoggle does not match.
        String msg = ".*\\bmsg(,|$).*";
        assertFalse(line(s, "> commands sent to Alice").matches(msg));
        // Blacklisting msg hides only that root, not msgtoggle.
        assertTrue(line(s, "> commands sent to Alice").contains("msgtoggle"));
        assertTrue(line(s, "> commands sent to Bob").matches(msg));
        assertFalse(line(s, "> completions for Alice").matches(msg));
        // The blacklisted "sechat channel" path removes channel from Alice's completions, leaving
        // only help.
        assertTrue(s.output.contains("> completions for Alice: help"), s.output.toString());
        s.close();
    }

    @Test
    void unknownCommandsAreAnsweredWithCommandControlOff(@TempDir Path run) throws Exception {
        // Default files, so command control is off.
        TestServer s = TestServer.start(run);
        // A "//" line counts as known; the host then answers for itself.
        s.lines("join Alice", "cmd Alice /nosuch", "cmd Alice /foo:msg Bob hi", "cmd Alice //wand");
        // Both the unknown root and the unknown namespace get the plug-in's reply; "//wand" gets
        // the host's.
        assertEquals(List.of(UNKNOWN, UNKNOWN, "Unknown command. Type \"/help\" for help."), s.seen("Alice"));
        s.close();
    }

    @Test
    void rules(@TempDir Path run) throws Exception {
        // Tokens are lower-cased, lose the slash and the namespace, and the double space yields no
        // empty token. The raw root keeps the namespace.
        CommandPath path = CommandPath.fromInput("/Plugin:Home  Set");
        assertEquals(List.of("home", "set"), path.tokens());
        assertEquals("plugin:home", path.rawRootToken());
        CommandPath home = CommandPath.fromInput("home");
        assertTrue(home.isPrefixOf(path));
        assertFalse(path.isPrefixOf(home));
        // Matching compares whole tokens, so "home" is not a prefix of "homes".
        assertFalse(home.isPrefixOf(CommandPath.fromInput("/homes")));

        // Whitelist: "sechat channel" runs with arguments, bare "/sechat" doesn't, both are suggested.
        TestServer s = TestServer.start(run, "commands.yml", "commands:\n  enabled: true\n  visibility:\n"
                + "    mode: whitelist\n    whitelist: [sechat channel, broadcast]\n"
                + "  cooldowns:\n    commands:\n      sechat: 30\n      sechat channel: 7\n");
        // Bare /sechat and /msg are not whitelisted. The first channel switch passes, and the
        // second falls inside the 7-second cooldown.
        s.lines("join Alice", "cmd Alice /sechat", "cmd Alice /msg", "cmd Alice /sechat channel global",
                "cmd Alice /sechat channel local", "commands Alice", "tab Alice /sechat ");
        String hidden = "[SeChat] Эта команда скрыта или недоступна.";
        List<String> alice = s.seen("Alice");
        assertEquals(List.of(hidden, hidden, "[SeChat] You switched to channel Global."), alice.subList(0, 3));
        // The most specific rule, "sechat channel", sets the cooldown.
        assertTrue(alice.size() == 4 && waitReply(alice.get(3), "/sechat channel local", 7), alice.toString());
        // Only the whitelisted roots are sent, each also in its sechat: form. sechat appears
        // because its child "sechat channel" is whitelisted.
        assertTrue(s.output.contains("> commands sent to Alice: broadcast, sechat, sechat:broadcast, sechat:sechat"), s.output.toString());
        // Only the whitelisted child channel completes under /sechat.
        assertTrue(s.output.contains("> completions for Alice: channel"));
        s.close();
    }
}
