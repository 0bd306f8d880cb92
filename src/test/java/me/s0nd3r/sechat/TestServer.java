package me.s0nd3r.sechat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;

import standin.ConsoleServer;

/**
 * Starts the real plug-in from target/classes in the stand-in server, as the host loads it, and
 * drives it with the host's typed lines. Files given to start() are written into the plug-in's
 * data folder first; the start tops them up with the bundled keys. Unless a test writes its own
 * config.yml, the update check is off.
 */
final class TestServer implements AutoCloseable {
    final Path dataFolder;
    final List<String> output = new CopyOnWriteArrayList<>();
    final ConsoleServer host;

    private TestServer(Path runFolder, Map<String, String> files) throws Exception {
        dataFolder = runFolder.resolve("plugins/SeChat");
        Files.createDirectories(dataFolder);
        Map<String, String> all = new LinkedHashMap<>();
        all.put("config.yml", "update-checker:\n  enabled: false\n");
        all.putAll(files);
        for (Map.Entry<String, String> file : all.entrySet()) {
            Files.writeString(dataFolder.resolve(file.getKey()), file.getValue(), StandardCharsets.UTF_8);
        }
        host = new ConsoleServer(runFolder.toFile(), output::add);
        host.load(new File("target/classes"));
    }

    /** files: name, YAML text, name, YAML text... */
    static TestServer start(Path runFolder, String... files) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < files.length; i += 2) {
            map.put(files[i], files[i + 1]);
        }
        return new TestServer(runFolder, map);
    }

    /** Runs typed lines, one tick each. */
    TestServer lines(String... lines) throws InterruptedException {
        for (String line : lines) {
            host.line(line);
        }
        return this;
    }

    Player player(String name) {
        return host.getServer().getPlayerExact(name);
    }

    /** What the player was shown, colour codes removed, one entry a message. */
    List<String> seen(String name) {
        List<String> plain = new ArrayList<>();
        for (String text : player(name).getReceived()) {
            plain.add(text.replaceAll("\u00A7[0-9a-fk-orx]", ""));
        }
        return plain;
    }

    /** All the player was shown, colour codes removed, as one text. */
    String screen(String name) {
        return String.join("\n", seen(name));
    }

    void clear(String name) {
        player(name).getReceived().clear();
    }

    /** Waits up to five seconds for work done off the main thread. */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the plug-in's async pool has done all it was given: once every worker (the
     * plug-in sizes the pool to the cores, 2 to 8) runs one of these markers, the work queued
     * before them is finished.
     */
    static void settle() throws InterruptedException {
        int workers = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
        CountDownLatch started = new CountDownLatch(workers);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < workers; i++) {
            SeChatPlugin.getInstance().runAsync(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        boolean done = started.await(5, TimeUnit.SECONDS);
        release.countDown();
        if (!done) {
            throw new AssertionError("Timed out waiting for the plug-in's async work");
        }
    }

    /** Rows of a query on the plug-in's SQLite file, each row as its columns' text. */
    List<List<String>> sql(String query) throws SQLException {
        String url = "jdbc:sqlite:" + dataFolder.resolve("database/sechat.db").toAbsolutePath();
        List<List<String>> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query)) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                    row.add(result.getString(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    String file(String name) throws IOException {
        return Files.readString(dataFolder.resolve(name), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        host.stop();
    }
}
