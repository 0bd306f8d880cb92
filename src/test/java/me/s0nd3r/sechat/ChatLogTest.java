/*
 * Checks the chat log files under the plug-in's logs folder. Today's file receives timestamped
 * lines for channel chat and for private messages. Earlier-day files placed there before the
 * server starts end up gzip-compressed with the plain file removed. An empty earlier file is
 * removed without leaving any archive.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatLogTest {

    /**
     * Returns "" when the file cannot be read, so the polling in await just retries until the file
     * exists and holds the lines.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void writesTodaysFileAndArchivesOlderDays(@TempDir Path run) throws Exception {
        Path logs = Files.createDirectories(run.resolve("plugins/SeChat/logs"));
        String old = "[10:00:00] [local] Bob: old\n";
        Files.writeString(logs.resolve("chat-2020-01-01.log"), old);
        // An empty log for a second past day; the assertions below expect it gone with no archive.
        Files.createFile(logs.resolve("chat-2020-01-02.log"));
        TestServer s = TestServer.start(run);
        // Alice bypasses the newcomer wait, so "hello" is logged as local chat instead of being
        // blocked.
        s.lines("join Alice", "join Bob", "perm Alice sechat.bypass.newbie true", "chat Alice hello", "cmd Alice /msg Bob hi");
        Path today = logs.resolve("chat-" + LocalDate.now() + ".log");
        String time = "\\[\\d\\d:\\d\\d:\\d\\d] ";
        // Polled rather than read once, because the lines may appear after the script finishes.
        // The pattern demands exactly these two lines in this order, each with an HH:MM:SS stamp.
        TestServer.await(() -> read(today).matches(time + "\\[local] Alice: hello\n" + time + "\\[pm:Bob] Alice: hi\n"), "the log lines");
        // The archive must decompress to the old file's exact text.
        try (InputStream in = new GZIPInputStream(Files.newInputStream(logs.resolve("chat-2020-01-01.log.gz")))) {
            assertEquals(old, new String(in.readAllBytes()));
        }
        assertFalse(Files.exists(logs.resolve("chat-2020-01-01.log")));
        assertFalse(Files.exists(logs.resolve("chat-2020-01-02.log")));
        assertFalse(Files.exists(logs.resolve("chat-2020-01-02.log.gz")));
        s.close();
    }
}
