/*
 * Writes chat and system lines to one plain-text file per day under the plugin's logs folder and
 * gzips the files of past days. Callers on any thread enqueue timestamped lines, and one daemon
 * thread drains the queue in batches of up to 101 lines. Opening an entry with a new date closes
 * and archives the previous file, and startup archives every leftover file not dated today. flush
 * stops the thread, writes what remains and closes the file.
 */
package me.s0nd3r.sechat.managers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.entity.Player;

public class ChatLogger {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final SeChatPlugin plugin;
    /**
     * Unbounded, so offer never rejects a line.
     */
    private final BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>();
    private final Thread writerThread;

    /**
     * Volatile because flush writes it from the caller's thread while the writer loop reads it.
     */
    private volatile boolean running = true;
    /**
     * An empty string means no file has been opened yet, which closeAndArchive checks before
     * archiving anything.
     */
    private String currentDate = "";
    private BufferedWriter writer;

    public ChatLogger(SeChatPlugin plugin) {
        this.plugin = plugin;

        File logDir = new File(this.plugin.getDataFolder(), "logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        archiveOldLogs(logDir);

        this.writerThread = new Thread(this::runWriterLoop, "SeChat-LogWriter");
        // As a daemon thread it does not keep the JVM alive if flush is never called.
        this.writerThread.setDaemon(true);
        this.writerThread.start();
    }

    public void log(Player player, String channel, String message) {
        // Produces lines such as "[12:00:00] [channel] name: text".
        enqueue(channel, player.getName() + ": " + message);
    }

    public void logSystem(String message) {
        enqueue("SYSTEM", message);
    }

    /**
     * The interrupt ends any waiting poll. The loop then breaks and writes whatever is still
     * queued, and flush waits up to 3 seconds for that. A writer still busy then is left to finish
     * with its file, since closing the file from here would race it.
     */
    public void flush() {
        running = false;
        writerThread.interrupt();
        try {
            writerThread.join(3000L);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        if (writerThread.isAlive()) {
            return;
        }

        closeAndArchive();
        closeWriter();
    }

    private void enqueue(String channel, String message) {
        // The date is stamped when the line is queued, not when it is written, so a line queued
        // just before midnight still goes to that day's file.
        String date = DATE_FORMAT.format(LocalDate.now());
        String time = TIME_FORMAT.format(LocalTime.now());
        queue.offer(new LogEntry(date, "[" + time + "] [" + channel + "] " + message));
    }

    private void runWriterLoop() {
        List<LogEntry> batch = new ArrayList<>();
        while (running || !queue.isEmpty()) {
            try {
                // The 250 ms timeout makes the loop recheck running regularly even when chat is
                // idle.
                LogEntry first = queue.poll(250L, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                batch.clear();
                batch.add(first);
                // Takes the first line plus up to 100 more already waiting, so a burst is written
                // and flushed as one batch.
                queue.drainTo(batch, 100);
                writeBatch(batch);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Reached after an interrupt break, this writes everything still queued in one final
        // batch.
        if (!queue.isEmpty()) {
            batch.clear();
            queue.drainTo(batch);
            writeBatch(batch);
        }
    }

    private void writeBatch(List<LogEntry> batch) {
        try {
            for (LogEntry entry : batch) {
                openWriterIfNeeded(entry.date());
                if (writer != null) {
                    writer.write(entry.line());
                    writer.newLine();
                }
            }
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to write chat log: " + exception.getMessage());
        }
    }

    private void openWriterIfNeeded(String date) throws IOException {
        // A date change closes the old file and archives it, so a server running past midnight
        // compresses the previous day without a restart.
        if (date.equals(currentDate) && writer != null) {
            return;
        }

        closeAndArchive();
        currentDate = date;

        File logFile = new File(plugin.getDataFolder(), "logs/chat-" + date + ".log");
        // Opened in append mode, so a restart on the same day adds to the existing file instead of
        // truncating it.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
    }

    private void archiveOldLogs(File logDir) {
        String today = DATE_FORMAT.format(LocalDate.now());
        File[] logs = logDir.listFiles((dir, name) -> name.startsWith("chat-") && name.endsWith(".log"));
        if (logs == null) {
            return;
        }

        for (File logFile : logs) {
            // Strips the "chat-" prefix and ".log" suffix to leave the date part of the name.
            String fileDate = logFile.getName().substring(5, logFile.getName().length() - 4);
            if (today.equals(fileDate)) {
                continue;
            }

            // Empty files from past days are deleted rather than archived.
            if (logFile.length() == 0L) {
                logFile.delete();
                continue;
            }

            File archive = new File(logDir, "chat-" + fileDate + ".log.gz");
            // If an archive already exists, the plain log is deleted instead of overwriting the
            // archive.
            if (archive.exists()) {
                logFile.delete();
                continue;
            }

            compressAndDelete(logFile, archive);
        }
    }

    private void closeAndArchive() {
        closeWriter();
        if (currentDate.isBlank()) {
            return;
        }

        String today = DATE_FORMAT.format(LocalDate.now());
        // Today's file stays uncompressed, so a flush at shutdown leaves it open for appending on
        // the next start.
        if (today.equals(currentDate)) {
            return;
        }

        File logFile = new File(plugin.getDataFolder(), "logs/chat-" + currentDate + ".log");
        if (!logFile.exists() || logFile.length() == 0L) {
            return;
        }

        File archive = new File(plugin.getDataFolder(), "logs/chat-" + currentDate + ".log.gz");
        if (!archive.exists()) {
            compressAndDelete(logFile, archive);
        } else {
            logFile.delete();
        }
    }

    private void compressAndDelete(File source, File target) {
        try (FileInputStream in = new FileInputStream(source);
             GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // finish writes the gzip trailer before the stream is closed; the source is deleted
            // only after this succeeds.
            out.finish();
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to archive chat log: " + exception.getMessage());
            // A partial archive would make the next start delete the plain log as archived.
            target.delete();
            return;
        }

        if (!source.delete()) {
            plugin.getLogger().warning("Failed to delete old log after archive: " + source.getName());
        }
    }

    private void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException ignored) {
        }
        // Cleared even if close fails, so the next openWriterIfNeeded call creates a fresh writer.
        writer = null;
    }

}
