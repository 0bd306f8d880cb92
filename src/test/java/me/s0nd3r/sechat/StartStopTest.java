/*
 * Starts the plug-in with only the harness's config.yml, then checks the files it writes, its
 * enable line and, after close, its disable line.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @Test
    void startWritesTheBundledFilesAndStopDisables(@TempDir Path run) throws Exception {
        TestServer server = TestServer.start(run);
        for (String name : new String[]{"config.yml", "channels.yml", "moderation.yml", "messages.yml", "automessages.yml", "commands.yml"}) {
            assertTrue(Files.isRegularFile(server.dataFolder.resolve(name)), name);
        }
        // The harness writes config.yml with the update check only; the start fills in the bundled keys.
        assertTrue(server.file("config.yml").contains("ping-system:"), server.file("config.yml"));
        // The two channels come from the channels.yml the start writes, since this test supplies
        // none.
        assertTrue(server.output.contains("[SeChat] SeChat v1.0.0 enabled. Channels: 2"), server.output.toString());
        server.close();
        assertTrue(server.output.contains("[SeChat] SeChat disabled."));
    }
}
