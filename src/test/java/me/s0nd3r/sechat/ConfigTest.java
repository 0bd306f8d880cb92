/*
 * Tests config.yml handling. Keys missing from a partial file are filled in at start while values
 * already set stay. A console /sechat reload rereads the file, and a file broken by a YAML error
 * is not rewritten. A second test checks that hiding advancements sets announceAdvancements on
 * worlds loaded before and after start, and that reload switches the rule back.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path run;
    TestServer s;

    @AfterEach
    void stop() {
        s.close();
    }

    /**
     * A plain text replace on the live file, which does nothing if from is absent. Callers must
     * therefore match the text exactly as the file holds it.
     */
    private void rewrite(String from, String to) throws Exception {
        Path config = s.dataFolder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    void missingKeysAreAddedAndReloadRereads() throws Exception {
        // Only two sections are given; the assertions expect the rest to be added around them.
        s = TestServer.start(run, "config.yml", "chat:\n  max-message-length: 10\nupdate-checker:\n  enabled: false\n");
        String config = s.file("config.yml");
        assertTrue(config.contains("max-message-length: 10"), config);
        assertTrue(config.contains("discord-format:") && config.contains("hide-in-chat: false"), config);
        // Alice is op but explicitly denied the length bypass, so the 10-character limit applies
        // to the 15-character "fifteen letters".
        s.lines("join Alice", "op Alice", "perm Alice sechat.bypass.length false", "chat Alice fifteen letters");
        assertTrue(s.screen("Alice").contains("Message is too long (max 10 characters)."), s.screen("Alice"));
        rewrite("max-message-length: 10", "max-message-length: 20");
        s.clear("Alice");
        s.lines("console sechat reload", "chat Alice fifteen letters");
        // After the limit becomes 20 and the config is reloaded, the same 15-character message
        // goes through.
        assertTrue(s.screen("Alice").contains("«fifteen letters»"), s.screen("Alice"));
        // A file with a YAML error is left as the admin wrote it.
        String broken = s.file("config.yml") + "bad: [unclosed\n";
        Files.writeString(s.dataFolder.resolve("config.yml"), broken);
        s.lines("console sechat reload");
        assertEquals(broken, s.file("config.yml"));
    }

    @Test
    void advancementsHiddenInLoadedAndLaterWorlds() throws Exception {
        s = TestServer.start(run, "config.yml", "advancements:\n  hide-in-chat: true\nupdate-checker:\n  enabled: false\n");
        // Each world line reports that world's rule; newworld stands for a world loaded after
        // start.
        s.lines("world world", "world world_nether", "world newworld");
        rewrite("hide-in-chat: true", "hide-in-chat: false");
        // With hiding turned off and reloaded, both an existing world and a later one report true.
        s.lines("console sechat reload", "world world", "world newworld");
        assertEquals(List.of("> world world: announceAdvancements=false", "> world world_nether: announceAdvancements=false",
                "> world newworld: announceAdvancements=false", "> world world: announceAdvancements=true",
                "> world newworld: announceAdvancements=true"),
                s.output.stream().filter(line -> line.startsWith("> world")).toList());
    }
}
