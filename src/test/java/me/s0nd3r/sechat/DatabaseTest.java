/*
 * Checks what the plug-in stores in its database: chat, broadcast and PM rows with blocked lines
 * and reasons, first and last join times, the message toggle, and ignores. After a rejoin, the
 * toggle and the ignore must be loaded back and enforced. The same scenario runs on SQLite by
 * default, and on MySQL when SECHAT_TEST_MYSQL is set. It reads each store through plain JDBC
 * queries and polls with await, since rows appear later than the script lines.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.function.UnaryOperator;

import me.s0nd3r.sechat.managers.PrivateMessageManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

    /** Rows as "a,b;c,d;", or the error's text. */
    private static String query(String url, String user, String password, String sql) {
        // A new connection per call, so each poll sees the latest committed rows; both resources
        // close on return.
        try (Connection c = DriverManager.getConnection(url, user, password);
             ResultSet r = c.createStatement().executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            int columns = r.getMetaData().getColumnCount();
            while (r.next()) {
                for (int i = 1; i <= columns; i++) {
                    // A null column is appended as "null", which the expected strings rely on, for
                    // example the reason of an unblocked row.
                    rows.append(r.getString(i)).append(i < columns ? "," : ";");
                }
            }
            return rows.toString();
        } catch (SQLException e) {
            // Returning the error text, rather than throwing, lets await keep polling, for example
            // before the tables exist.
            return e.toString();
        }
    }

    /** Messages, joins, ignores and the toggle, checked through the store the plug-in writes. */
    private static void storesAndReloads(TestServer s, UnaryOperator<String> q) throws Exception {
        // Alice bypasses the newcomer, cooldown and spam checks. Her lines therefore reach the
        // link filter, which still blocks the second one.
        s.lines("join Alice", "join Bob", "perm Alice sechat.bypass.newbie true", "perm Alice sechat.bypass.cooldown true",
                "perm Alice sechat.bypass.spam true", "chat Alice hello", "chat Alice see www.google.com",
                "cmd Alice /msg Bob hi", "console broadcast news", "cmd Alice /ignore Bob");
        // Sorting by context fixes the row order: broadcast, channel:local, channel:local:blocked,
        // pm:Bob.
        String messages = "select player_name, context, original_message, final_message, blocked, reason from sechat_messages order by context";
        // The middle column is 0 right after a first join and 1 once a later join is recorded.
        String alice = "select first_join, last_join > first_join, msg_disabled from sechat_players where player_name = 'Alice'";
        // A blocked row keeps an empty final message, blocked 1 and the reply text as its reason.
        // A broadcast is stored under the name SYSTEM.
        TestServer.await(() -> q.apply(messages).equals("SYSTEM,broadcast,news,news,0,null;Alice,channel:local,hello,hello,0,null;Alice,channel:local:blocked,"
                + "see www.google.com,,1,[SeChat] Links and IPs are not allowed.;Alice,pm:Bob,hi,hi,0,null;")
                && q.apply(alice).endsWith(",0,0;"), "messages and the join");
        // The toggle updates the join's row, so it waits for that row.
        s.lines("cmd Alice /msgtoggle");
        String ignores = "select count(*) from sechat_player_ignores";
        TestServer.await(() -> q.apply(alice).endsWith(",0,1;") && q.apply(ignores).equals("1;"), "ignore and toggle");
        // Kept so the rejoin check can prove the first join time does not change.
        String firstJoin = q.apply(alice).split(",")[0];

        s.lines("quit Alice", "join Alice");
        // After the rejoin the first join is unchanged, the last join is later, and the toggle is
        // still on.
        TestServer.await(() -> q.apply(alice).equals(firstJoin + ",1,1;"), "rejoin");
        PrivateMessageManager pm = SeChatPlugin.getInstance().getPrivateMessageManager();
        UUID a = s.player("Alice").getUniqueId();
        UUID b = s.player("Bob").getUniqueId();
        // Waits until the plug-in's in-memory state holds the loaded values, not just the table,
        // before testing enforcement.
        TestServer.await(() -> pm.isMessagesDisabled(a) && pm.isIgnoring(a, b), "the load after the rejoin");
        // Bob's first PM is refused because Alice's messages are off. After she turns them back
        // on, his second is refused because she still ignores him.
        s.lines("cmd Bob /msg Alice one", "cmd Alice /msgtoggle", "cmd Bob /msg Alice two", "cmd Alice /unignore Bob");
        String bob = s.screen("Bob");
        assertTrue(bob.contains("Этот игрок временно отключил личные сообщения.") && bob.contains("Этот игрок вас игнорирует."), bob);
        assertFalse(s.screen("Alice").contains("Bob ->"));
        // Both the toggle and the ignore must be cleared in the store.
        TestServer.await(() -> q.apply(alice).endsWith(",0;") && q.apply(ignores).equals("0;"), "unignore and toggle");
        s.close();
    }

    @Test
    void sqlite(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run);
        String url = "jdbc:sqlite:" + s.dataFolder.resolve("database/sechat.db");
        storesAndReloads(s, sql -> query(url, null, null, sql));
    }

    @Test
    void mysql(@TempDir Path run) throws Exception {
        String env = System.getenv("SECHAT_TEST_MYSQL");
        Assumptions.assumeTrue(env != null);
        // Splits on ':' or '/' into at most five parts, so "h:3306/d:u:p:w" gives host h, port
        // 3306, database d, user u and password "p:w".
        String[] p = env.split("[:/]", 5); // host, port, database, user, password
        TestServer s = TestServer.start(run, "config.yml", "update-checker:\n  enabled: false\ndatabase:\n  type: mysql\n"
                + "  mysql:\n    host: '" + p[0] + "'\n    port: " + p[1] + "\n    database: '" + p[2]
                + "'\n    username: '" + p[3] + "'\n    password: '" + p[4] + "'\n");
        String url = "jdbc:mysql://" + p[0] + ":" + p[1] + "/" + p[2];
        // Empties the three tables so rows from earlier runs cannot break the exact row strings
        // compared later.
        try (Connection c = DriverManager.getConnection(url, p[3], p[4]); Statement st = c.createStatement()) {
            for (String table : new String[]{"sechat_messages", "sechat_players", "sechat_player_ignores"}) {
                st.executeUpdate("DELETE FROM " + table);
            }
        }
        storesAndReloads(s, sql -> query(url, p[3], p[4], sql));
    }
}
