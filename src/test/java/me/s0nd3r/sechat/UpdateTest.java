/*
 * Checks /sechat checkupdate and /sechat update against a local Modrinth API that lists the jars
 * in a folder. The plug-in runs as 1.0.0; the test first offers only an older jar, then a newer
 * one, and checks each reply and what lands in the update folder.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.modrinth.ModrinthStandIn;

class UpdateTest {
    TestServer s;

    /** A jar whose plugin.yml says the version; the stand-in lists it by that. */
    private static File jar(Path folder, String version) throws Exception {
        File file = folder.resolve(version + ".jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("plugin.yml"));
            out.write(("name: SeChat\nversion: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The reply comes back through the main thread, so ticks run while waiting. */
    private void reply(String command, String text) throws Exception {
        // Clearing first means a stale reply from the last command cannot satisfy the wait.
        s.clear("Alice");
        s.lines("cmd Alice /sechat " + command);
        // At most 250 rounds of one tick plus a 20 ms sleep, about five seconds, before the
        // assertion below reports the screen.
        for (int i = 0; i < 250 && !s.screen("Alice").contains(text); i++) {
            s.lines("tick 1");
            Thread.sleep(20);
        }
        assertTrue(s.screen("Alice").contains(text), s.screen("Alice"));
    }

    @Test
    void checkAndUpdateAgainstModrinth(@TempDir Path run, @TempDir Path jars) throws Exception {
        jar(jars, "0.9.0");
        ModrinthStandIn modrinth = ModrinthStandIn.start(jars.toFile(), 0);
        try {
            s = TestServer.start(run, "config.yml", "update-checker:\n  enabled: true\n  project: sechat\n  api-url: \""
                    + modrinth.apiUrl() + "\"\n").lines("join Alice", "op Alice");
            File target = run.resolve("plugins/update/classes").toFile();
            reply("checkupdate", "SeChat is up to date (1.0.0).");
            // With only 0.9.0 listed, both commands find 1.0.0 current, and nothing is downloaded.
            reply("update", "SeChat is up to date (1.0.0).");
            assertFalse(target.exists());
            // Parts compare as numbers: 01.0.1 is newer than 1.0.0, though it sorts before it as text.
            File newest = jar(jars, "01.0.1");
            // Compared part by part, 1, 0, 1 beats 1, 0, 0 at the third part.
            reply("checkupdate", "A new version is available: 01.0.1 (current: 1.0.0).");
            reply("update", "Downloaded SeChat 01.0.1.");
            // The downloaded file must match the served jar byte for byte.
            assertArrayEquals(Files.readAllBytes(newest.toPath()), Files.readAllBytes(target.toPath()));
        } finally {
            // The API server and the plug-in are shut down even when an assertion fails; s is
            // still null if the start itself threw.
            modrinth.stop();
            if (s != null) s.close();
        }
    }
}
