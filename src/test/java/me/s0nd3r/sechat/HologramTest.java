/*
 * Checks chat holograms. A chat line puts a text display riding the speaker, with hidden text
 * masked and the line shortened. It lasts exactly 80 ticks and is gone after new chat, death or
 * quit. After a reload into armor-stand mode, the hologram is rebuilt in whatever world the player
 * moves to.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramTest {

    @Test
    void chatShowsAHologramRidingThePlayer(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run, "config.yml", "update-checker: {enabled: false}\nhologram-chat: {max-length: 10}\n",
                "moderation.yml", ChatChannelsTest.NO_MOD);
        // Alice bypasses the cooldown so her later lines are not refused.
        s.lines("join Alice", "join Bob", "perm Alice sechat.bypass.cooldown true", "chat Alice ||x|| abcdefghijklmnop");
        // Masked, then cut to 10 characters.
        List<String> shown = List.of("> TEXT_DISPLAY in world riding Alice: &f&f" + "\u2588".repeat(7) + " ab...");
        assertEquals(shown, entities(s));
        s.lines("tick 77"); // 79 ticks after the chat line: still there; at 80: gone
        assertEquals(shown, entities(s));
        s.lines("tick 1");
        assertEquals(List.of(), entities(s));
        s.lines("chat Alice hi", "chat Bob hey", "die Alice", "quit Bob");
        assertEquals(List.of(), entities(s));

        // Overwrites the whole file with only the mode section; the reload below applies it.
        Files.writeString(s.dataFolder.resolve("config.yml"), "hologram-chat: {mode: armor_stand}\n");
        s.lines("console sechat reload", "chat Alice hi");
        assertEquals(List.of("> ARMOR_STAND in world riding Alice: &fhi"), entities(s));
        // Rebuilt in the new world, and gone from the old one.
        s.lines("tp Alice world_nether");
        assertEquals(List.of("> ARMOR_STAND in world_nether riding Alice: &fhi"), entities(s));
        s.close();
    }

    /**
     * Slices the output from its size before the entities command, so only that command's lines
     * are returned.
     */
    static List<String> entities(TestServer s) throws InterruptedException {
        int from = s.output.size();
        s.lines("entities");
        // A copy, so output added later cannot change the returned list.
        return List.copyOf(s.output.subList(from, s.output.size()));
    }
}
