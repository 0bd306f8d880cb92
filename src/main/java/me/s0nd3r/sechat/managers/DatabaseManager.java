/*
 * Stores chat logs, player join times, ignore lists and a per-player message toggle in either
 * SQLite or MySQL, chosen from the main config. load reads the settings, builds the JDBC URL,
 * loads the driver and creates the three tables. If any of those steps throws, enabled becomes
 * false, and the log, save and load methods then return at once, with -1, false or an empty set
 * where a value is expected. Writes are handed to plugin.runAsync, while the get and load methods
 * query on the caller's thread. Each operation opens its own connection through openConnection and
 * closes it with try-with-resources, and all SQL failures share one warning flag.
 */
package me.s0nd3r.sechat.managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class DatabaseManager {

    private final SeChatPlugin plugin;
    /**
     * Set by the first SQL failure and cleared by each load, so at most one failure warning is
     * logged between loads; it is atomic because failures can be reported from async tasks at the
     * same time.
     */
    private final AtomicBoolean warnedAboutFailure = new AtomicBoolean(false);

    /**
     * False when storage is turned off in config or when initialization threw; every data method
     * checks it first.
     */
    private boolean enabled;
    /**
     * Picks the MySQL SQL dialect and credential handling when true, SQLite otherwise; it is only
     * assigned when storage is enabled.
     */
    private boolean mysql;
    private String jdbcUrl;
    private String username;
    private String password;

    /**
     * The constructor runs load right away, so the plugin's config manager must already be usable
     * when this object is built.
     */
    public DatabaseManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * Can be called again to reload: it rereads every setting, resets the warning flag and reruns
     * schema creation.
     */
    public void load() {
        FileConfiguration cfg = plugin.getConfigManager().main();
        enabled = cfg.getBoolean("database.enabled", true);
        warnedAboutFailure.set(false);

        if (!enabled) {
            jdbcUrl = null;
            username = "";
            password = "";
            return;
        }

        boolean mysqlEnabled = cfg.getBoolean("database.mysql.enabled", false);
        String storageType = cfg.getString("database.type", mysqlEnabled ? "mysql" : "sqlite");
        // Either switch selects MySQL: with database.mysql.enabled false but database.type set to
        // "MySQL", the case-insensitive match still gives true.
        mysql = mysqlEnabled || "mysql".equalsIgnoreCase(storageType);

        if (mysql) {
            String host = cfg.getString("database.mysql.host", "localhost");
            // Ports below 1 are raised to 1, so a configured 0 or -5 becomes port 1.
            int port = Math.max(1, cfg.getInt("database.mysql.port", 3306));
            String database = cfg.getString("database.mysql.database", "sechat");
            boolean ssl = cfg.getBoolean("database.mysql.use-ssl", false);
            String properties = cfg.getString("database.mysql.properties",
                "useUnicode=true&characterEncoding=UTF-8&serverTimezone=UTC&allowPublicKeyRetrieval=true");
            jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + ssl + "&" + properties;
            username = cfg.getString("database.mysql.username", "root");
            password = cfg.getString("database.mysql.password", "");
        } else {
            String relativePath = cfg.getString("database.sqlite.file", "database/sechat.db");
            // The SQLite path is resolved inside the plugin data folder, and missing parent
            // folders are created so the file can be made there; the default gives
            // database/sechat.db under that folder.
            File file = new File(plugin.getDataFolder(), relativePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            jdbcUrl = "jdbc:sqlite:" + file.getAbsolutePath();
            username = "";
            password = "";
        }

        try {
            // Loading the driver class by name here means a missing driver throws inside this try
            // and disables storage.
            Class.forName(mysql ? "com.mysql.cj.jdbc.Driver" : "org.sqlite.JDBC");
            initializeSchema();
            plugin.getLogger().info("Database storage is enabled: " + (mysql ? "MySQL" : "SQLite"));
        } catch (Exception exception) {
            // Turning storage off makes every later data call return at once instead of failing on
            // each use.
            enabled = false;
            plugin.getLogger().warning("Failed to initialize chat database: " + exception.getMessage());
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void shutdown() {
        // Database is written asynchronously; there is no persistent pool to close.
    }

    /**
     * A null player is ignored; the player's UUID and current name are stored, while context, both
     * message texts, blocked and reason go in as given.
     */
    public void logChatMessage(Player player, String context, String originalMessage,
                               String finalMessage, boolean blocked, String reason) {
        if (!enabled || player == null) {
            return;
        }

        logRecord(player.getUniqueId(), player.getName(), context, originalMessage, finalMessage, blocked, reason);
    }

    public void logSystemMessage(String context, String message) {
        if (!enabled) {
            return;
        }

        // System messages have no UUID, so player_uuid is stored as NULL, and the same text fills
        // both message columns.
        logRecord(null, "SYSTEM", context, message, message, false, null);
    }

    public void savePlayerJoin(UUID playerId, String playerName) {
        if (!enabled || playerId == null) return;
        plugin.runAsync(() -> {
            // The upsert targets the player_uuid primary key: a first join writes the same time
            // into first_join and last_join, and a later join updates only the name and last_join,
            // leaving first_join as it was.
            String sql = mysql
                    ? "INSERT INTO sechat_players (player_uuid, player_name, first_join, last_join) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE player_name = VALUES(player_name), last_join = VALUES(last_join)"
                    : "INSERT INTO sechat_players (player_uuid, player_name, first_join, last_join) VALUES (?, ?, ?, ?) ON CONFLICT(player_uuid) DO UPDATE SET player_name = excluded.player_name, last_join = excluded.last_join";
            try (Connection connection = openConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                long now = System.currentTimeMillis();
                statement.setString(1, playerId.toString());
                statement.setString(2, playerName);
                statement.setLong(3, now);
                statement.setLong(4, now);
                statement.executeUpdate();
            } catch (SQLException exception) {
                warnOnce("Failed to save player join: " + exception.getMessage());
            }
        });
    }

    /**
     * Runs on the calling thread and returns first_join in epoch milliseconds, or -1 when storage
     * is disabled, the id is null, no row exists or the query fails.
     */
    public long getFirstJoinTime(UUID playerId) {
        if (!enabled || playerId == null) return -1L;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT first_join FROM sechat_players WHERE player_uuid = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException exception) {
            warnOnce("Failed to load player join time: " + exception.getMessage());
        }
        return -1L;
    }

    public void saveIgnore(UUID ownerId, UUID targetId) {
        if (!enabled || ownerId == null || targetId == null) return;
        plugin.runAsync(() -> {
            // A pair that is already stored hits the composite primary key and is skipped without
            // error, through INSERT IGNORE on MySQL and INSERT OR IGNORE on SQLite.
            String sql = mysql
                    ? "INSERT IGNORE INTO sechat_player_ignores (owner_uuid, target_uuid) VALUES (?, ?)"
                    : "INSERT OR IGNORE INTO sechat_player_ignores (owner_uuid, target_uuid) VALUES (?, ?)";
            try (Connection connection = openConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, ownerId.toString());
                statement.setString(2, targetId.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                warnOnce("Failed to save ignore: " + exception.getMessage());
            }
        });
    }

    /**
     * Deleting a pair that is not stored changes nothing and raises no error.
     */
    public void removeIgnore(UUID ownerId, UUID targetId) {
        if (!enabled || ownerId == null || targetId == null) return;
        plugin.runAsync(() -> {
            try (Connection connection = openConnection();
                 PreparedStatement statement = connection.prepareStatement("DELETE FROM sechat_player_ignores WHERE owner_uuid = ? AND target_uuid = ?")) {
                statement.setString(1, ownerId.toString());
                statement.setString(2, targetId.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                warnOnce("Failed to remove ignore: " + exception.getMessage());
            }
        });
    }

    /**
     * Runs on the calling thread and returns a new set, empty when storage is disabled or ownerId
     * is null; if an SQL error occurs while reading, the rows read so far stay in the set.
     */
    public Set<UUID> loadIgnoredPlayers(UUID ownerId) {
        Set<UUID> ignored = new HashSet<>();
        if (!enabled || ownerId == null) return ignored;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT target_uuid FROM sechat_player_ignores WHERE owner_uuid = ?")) {
            statement.setString(1, ownerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    try {
                        ignored.add(UUID.fromString(rs.getString(1)));
                    } catch (IllegalArgumentException malformedUuid) {
                        // Skip rows that do not hold a valid UUID.
                    }
                }
            }
        } catch (SQLException exception) {
            warnOnce("Failed to load ignored players: " + exception.getMessage());
        }
        return ignored;
    }

    /**
     * Stores 1 or 0 in msg_disabled, but only updates an existing sechat_players row, so a player
     * with no row gets no change.
     */
    public void saveMessageToggle(UUID playerId, boolean disabled) {
        if (!enabled || playerId == null) return;
        plugin.runAsync(() -> {
            try (Connection connection = openConnection();
                 PreparedStatement statement = connection.prepareStatement("UPDATE sechat_players SET msg_disabled = ? WHERE player_uuid = ?")) {
                statement.setInt(1, disabled ? 1 : 0);
                statement.setString(2, playerId.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                warnOnce("Failed to save message toggle: " + exception.getMessage());
            }
        });
    }

    /**
     * Runs on the calling thread; any non-zero value counts as disabled, while a missing row,
     * disabled storage, a null id or a query failure all give false.
     */
    public boolean loadMessageToggle(UUID playerId) {
        if (!enabled || playerId == null) return false;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT msg_disabled FROM sechat_players WHERE player_uuid = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) return rs.getInt(1) != 0;
            }
        } catch (SQLException exception) {
            warnOnce("Failed to load message toggle: " + exception.getMessage());
        }
        return false;
    }

    /**
     * IF NOT EXISTS lets every load run this again without error and leaves existing tables
     * unchanged; the two variants differ only in column types and auto-increment syntax.
     */
    private void initializeSchema() throws SQLException {
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate(
                mysql
                    ? "CREATE TABLE IF NOT EXISTS sechat_messages (\n"
                        + "    id BIGINT NOT NULL AUTO_INCREMENT,\n"
                        + "    created_at BIGINT NOT NULL,\n"
                        + "    player_uuid VARCHAR(36) NULL,\n"
                        + "    player_name VARCHAR(32) NOT NULL,\n"
                        + "    context VARCHAR(64) NOT NULL,\n"
                        + "    original_message TEXT NULL,\n"
                        + "    final_message TEXT NULL,\n"
                        + "    blocked BOOLEAN NOT NULL DEFAULT FALSE,\n"
                        + "    reason VARCHAR(255) NULL,\n"
                        + "    PRIMARY KEY (id)\n"
                        + ")\n"
                    : "CREATE TABLE IF NOT EXISTS sechat_messages (\n"
                        + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                        + "    created_at INTEGER NOT NULL,\n"
                        + "    player_uuid TEXT NULL,\n"
                        + "    player_name TEXT NOT NULL,\n"
                        + "    context TEXT NOT NULL,\n"
                        + "    original_message TEXT NULL,\n"
                        + "    final_message TEXT NULL,\n"
                        + "    blocked INTEGER NOT NULL DEFAULT 0,\n"
                        + "    reason TEXT NULL\n"
                        + ")\n"
            );

            // player_uuid is the primary key here, which is the conflict target the join upsert
            // depends on.
            statement.executeUpdate(
                mysql
                    ? "CREATE TABLE IF NOT EXISTS sechat_players (\n"
                        + "    player_uuid VARCHAR(36) NOT NULL,\n"
                        + "    player_name VARCHAR(32) NOT NULL,\n"
                        + "    first_join BIGINT NOT NULL,\n"
                        + "    last_join BIGINT NOT NULL,\n"
                        + "    msg_disabled BOOLEAN NOT NULL DEFAULT FALSE,\n"
                        + "    PRIMARY KEY (player_uuid)\n"
                        + ")\n"
                    : "CREATE TABLE IF NOT EXISTS sechat_players (\n"
                        + "    player_uuid TEXT NOT NULL PRIMARY KEY,\n"
                        + "    player_name TEXT NOT NULL,\n"
                        + "    first_join INTEGER NOT NULL,\n"
                        + "    last_join INTEGER NOT NULL,\n"
                        + "    msg_disabled INTEGER NOT NULL DEFAULT 0\n"
                        + ")\n"
            );

            // The key spans both columns, so one owner can hold many targets but each pair is
            // stored once.
            statement.executeUpdate(
                mysql
                    ? "CREATE TABLE IF NOT EXISTS sechat_player_ignores (\n"
                        + "    owner_uuid VARCHAR(36) NOT NULL,\n"
                        + "    target_uuid VARCHAR(36) NOT NULL,\n"
                        + "    PRIMARY KEY (owner_uuid, target_uuid)\n"
                        + ")\n"
                    : "CREATE TABLE IF NOT EXISTS sechat_player_ignores (\n"
                        + "    owner_uuid TEXT NOT NULL,\n"
                        + "    target_uuid TEXT NOT NULL,\n"
                        + "    PRIMARY KEY (owner_uuid, target_uuid)\n"
                        + ")\n"
            );
        }
    }

    /**
     * Shared by both public log methods; the timestamp is read inside the async task, so it
     * records when the write runs, not when the method was called.
     */
    private void logRecord(UUID playerId, String playerName, String context, String originalMessage,
                           String finalMessage, boolean blocked, String reason) {
        plugin.runAsync(() -> {
            try (Connection connection = openConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO sechat_messages (created_at, player_uuid, player_name, context, original_message, final_message, blocked, reason) "
                         + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
                 )) {
                statement.setLong(1, System.currentTimeMillis());
                statement.setString(2, playerId == null ? null : playerId.toString());
                // A null name falls back to SYSTEM so the NOT NULL player_name column is always
                // filled.
                statement.setString(3, playerName == null ? "SYSTEM" : playerName);
                statement.setString(4, context);
                statement.setString(5, originalMessage);
                statement.setString(6, finalMessage);
                statement.setBoolean(7, blocked);
                statement.setString(8, reason);
                statement.executeUpdate();
            } catch (SQLException exception) {
                warnOnce("Failed to write to the chat database: " + exception.getMessage());
            }
        });
    }

    /**
     * compareAndSet lets only the first caller after a reset log; later failures are dropped until
     * load clears the flag again.
     */
    private void warnOnce(String message) {
        if (warnedAboutFailure.compareAndSet(false, true)) {
            plugin.getLogger().warning(message);
        }
    }

    /**
     * Opens a new connection on every call, and callers close it. MySQL gets the credentials as
     * user and password properties, while SQLite needs only the file URL.
     */
    private Connection openConnection() throws SQLException {
        if (mysql) {
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            return DriverManager.getConnection(jdbcUrl, properties);
        }
        return DriverManager.getConnection(jdbcUrl);
    }
}
