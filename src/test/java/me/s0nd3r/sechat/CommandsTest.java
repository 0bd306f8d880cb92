/*
 * Tests the plug-in's player and console commands on a scripted server: /sechat help, channel
 * listing and switching, reload, spy mode, tab completion for /ignore and /sechat, /broadcast
 * permission, and /clearchat. Each test starts its own server into the shared field, and the
 * @AfterEach hook closes it after every test.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * A fresh folder per test, injected by JUnit before each test runs.
     */
    @TempDir
    Path run;
    /**
     * Assigned by each test and closed in stop.
     */
    TestServer s;

    @AfterEach
    void stop() {
        s.close();
    }

    @Test
    void helpListsAndSwitchedChannelCarriesChat() throws Exception {
        // Bob is op, so he sees the full help. He moves 500 blocks away and switches to global, so
        // his plain chat goes global.
        s = TestServer.start(run).lines("join Alice", "join Bob", "op Bob", "tp Bob world 500 64 500",
                "cmd Bob /sechat", "cmd Bob /sechat channel", "cmd Bob /sechat channel global", "chat Bob far away");
        String bob = s.screen("Bob");
        assertTrue(bob.contains("/sechat spy - Вкл/выкл режим слежки"), bob);
        // Both default channels are listed with their ids and availability.
        assertTrue(bob.contains("- Local (local) available\n- Global (global) available"), bob);
        assertTrue(bob.contains("You switched to channel Global."), bob);
        // Alice is out of the local radius: only the global channel reaches her.
        assertTrue(s.screen("Alice").matches("(?s)\\[G] «Bob».*«far away».*"), s.screen("Alice"));
    }

    @Test
    void reloadRereadsChannels() throws Exception {
        s = TestServer.start(run).lines("join Alice");
        Path channels = s.dataFolder.resolve("channels.yml");
        // Renames the local channel on disk. The replace has an effect only if the file writes the
        // name as "Local" in double quotes, and the later assertion depends on that.
        Files.writeString(channels, Files.readString(channels).replace("\"Local\"", "\"Nearby\""));
        // Alice is not op, so her reload is refused. The console's reload goes through, and the
        // listing afterwards shows the new name.
        s.lines("cmd Alice /sechat reload", "console sechat reload", "cmd Alice /sechat channel");
        assertTrue(s.output.contains("[console] &8[&bSeChat&8] &r&aPlugin configuration reloaded."), s.output.toString());
        assertTrue(s.screen("Alice").contains("You do not have permission.\n"), s.screen("Alice"));
        assertTrue(s.screen("Alice").contains("- Nearby (local) available"), s.screen("Alice"));
    }

    @Test
    void spySeesOutOfRangeChatAndOthersPrivateMessages() throws Exception {
        // Alice, as op, turns spy on. Bob moves out of local range, so Alice sees his chat only
        // through the spy copy, along with his PM to Carol.
        s = TestServer.start(run).lines("join Alice", "join Bob", "join Carol", "op Alice", "op Bob",
                "cmd Alice /sechat spy", "tp Bob world 500 64 500", "chat Bob psst", "cmd Bob /msg Carol secret");
        String alice = s.screen("Alice");
        assertTrue(alice.contains("Spy mode enabled."), alice);
        assertTrue(alice.contains("[Spy Local] [L] «Bob»"), alice);
        assertTrue(alice.contains("«psst»"), alice);
        assertTrue(alice.contains("[Spy PM] Bob -> Carol: secret"), alice);
    }

    @Test
    void tabCompletesIgnoreSubcommandsAndChannels() throws Exception {
        // Alice is op and Bob is not, which changes the /sechat completions each of them gets.
        s = TestServer.start(run).lines("join Alice", "join Bob", "join Carl", "op Alice",
                "tab Bob /ignore Carl C", "tab Alice /sechat ", "tab Bob /sechat ", "tab Bob /sechat channel g");
        // /ignore completes its first argument only; the host alone would offer Carl again.
        assertEquals(List.of("> completions for Bob: ",
                "> completions for Alice: reload, channel, spy, checkupdate, update, help",
                "> completions for Bob: channel, help", "> completions for Bob: global"),
                s.output.stream().filter(line -> line.startsWith("> completions")).toList());
    }

    @Test
    void broadcastNeedsPermission() throws Exception {
        // The console needs no permission. Bob lacks it and gets the refusal, while Alice, as op,
        // broadcasts.
        s = TestServer.start(run).lines("join Alice", "join Bob", "op Alice",
                "console broadcast from console", "cmd Bob /broadcast nope", "cmd Alice /broadcast from Alice");
        assertEquals(List.of("[Broadcast] from console", "[SeChat] You do not have permission.", "[Broadcast] from Alice"), s.seen("Bob"));
    }

    @Test
    void clearChatBlanksThenNotices() throws Exception {
        // The clear is expected to send Bob exactly 100 blank lines, followed by a single notice
        // naming who cleared.
        s = TestServer.start(run).lines("join Alice", "join Bob", "op Alice", "cmd Alice /clearchat");
        List<String> bob = s.seen("Bob");
        assertEquals(Collections.nCopies(100, ""), bob.subList(0, 100));
        assertEquals(List.of("[SeChat] Chat was cleared by Alice."), bob.subList(100, bob.size()));
    }
}
