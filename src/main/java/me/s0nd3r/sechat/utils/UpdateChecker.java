/*
 * Checks for and downloads newer releases of the plugin from a Modrinth-style version API. Each
 * public entry point runs its work on the plugin's async pool and fetches the version list with
 * fetchLatest. It then compares the first entry's version_number with the running version using
 * isNewer. checkOnStartup only logs, checkNow replies with the result, and updateNow also picks a
 * file URL and writes that file into the update folder. Every exception is caught inside the task
 * and turned into a short text by describe.
 */
package me.s0nd3r.sechat.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Asks Modrinth's version list ({api-url}/project/{project}/version, newest first) for the latest
 * release. Network work runs on the plugin's async pool; replies go back on the main thread.
 */
public class UpdateChecker {

    /**
     * Used both as the connect timeout and as each request's timeout, so a stalled server ends a
     * check after about ten seconds per phase.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * The pattern matches at most nine digits, so any match fits in an int and parseInt cannot
     * overflow. A part of ten or more digits only yields its first nine.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,9}");

    private final SeChatPlugin plugin;

    public UpdateChecker(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkOnStartup() {
        // Setting update-checker.enabled to false skips the startup check entirely; a missing key
        // counts as on.
        if (!plugin.getConfigManager().main().getBoolean("update-checker.enabled", true)) return;
        plugin.runAsync(() -> {
            try {
                JsonObject latest = fetchLatest();
                String latestVersion = latest.get("version_number").getAsString();
                if (isNewer(latestVersion, currentVersion())) {
                    plugin.getLogger().info("A new SeChat version is available: " + latestVersion
                            + " (current: " + currentVersion() + "). Use /sechat update to download it.");
                }
            } catch (Exception exception) {
                plugin.getLogger().warning("Update check failed: " + describe(exception));
            }
        });
    }

    public void checkNow(CommandSender sender) {
        plugin.runAsync(() -> {
            try {
                String latestVersion = fetchLatest().get("version_number").getAsString();
                boolean newer = isNewer(latestVersion, currentVersion());
                reply(sender, newer ? "update.available" : "update.up-to-date",
                        newer ? "&eA new version is available: &f{latest} &7(current: {current}). Use /sechat update."
                                : "&aSeChat is up to date ({current}).",
                        latestVersion);
            } catch (Exception exception) {
                replyFailure(sender, exception);
            }
        });
    }

    /**
     * Downloads the newest version's primary file (or its first file) into the server's update
     * folder under the running jar's name, so the server swaps it in on the next start.
     */
    public void updateNow(CommandSender sender) {
        plugin.runAsync(() -> {
            try {
                JsonObject latest = fetchLatest();
                String latestVersion = latest.get("version_number").getAsString();
                // Equal versions count as not newer, so a server already on the latest release
                // downloads nothing.
                if (!isNewer(latestVersion, currentVersion())) {
                    reply(sender, "update.up-to-date", "&aSeChat is up to date ({current}).", latestVersion);
                    return;
                }
                download(pickFileUrl(latest));
                reply(sender, "update.downloaded",
                        "&aDownloaded SeChat {latest}. Restart the server to install it.", latestVersion);
            } catch (Exception exception) {
                replyFailure(sender, exception);
            }
        });
    }

    private JsonObject fetchLatest() throws IOException, InterruptedException {
        FileConfiguration cfg = plugin.getConfigManager().main();
        // Trailing slashes are removed, so a configured ".../v2/" still gives
        // ".../v2/project/sechat/version" with the default project.
        String apiUrl = cfg.getString("update-checker.api-url", "https://api.modrinth.com/v2").replaceAll("/+$", "");
        String project = cfg.getString("update-checker.project", "sechat");
        try (HttpClient client = newClient()) {
            HttpResponse<String> response = client.send(request(apiUrl + "/project/" + project + "/version"),
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 fails with "HTTP <code>", which describe then passes on as
            // the error text.
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            JsonArray versions = JsonParser.parseString(response.body()).getAsJsonArray();
            if (versions.isEmpty()) throw new IOException("no versions published");
            return versions.get(0).getAsJsonObject();
        }
    }

    private String pickFileUrl(JsonObject version) throws IOException {
        JsonArray files = version.getAsJsonArray("files");
        if (files == null || files.isEmpty()) throw new IOException("the latest version has no files");
        for (JsonElement file : files) {
            JsonObject object = file.getAsJsonObject();
            // A file without a primary key is skipped rather than read, so only an explicit true
            // wins.
            if (object.has("primary") && object.get("primary").getAsBoolean()) return object.get("url").getAsString();
        }
        return files.get(0).getAsJsonObject().get("url").getAsString();
    }

    private void download(String url) throws IOException, InterruptedException {
        File folder = Bukkit.getUpdateFolderFile();
        // An existing folder is reused; the exception is raised only when the folder is missing
        // and mkdirs fails.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        Path target = new File(folder, plugin.getPluginJarFile().getName()).toPath();
        try (HttpClient client = newClient()) {
            HttpResponse<Path> response = client.send(request(url), HttpResponse.BodyHandlers.ofFile(target));
            if (response.statusCode() != 200) {
                // The file handler has already written the body to the target, so it is deleted to
                // keep an error page from sitting in the update folder under the jar's name.
                Files.deleteIfExists(target);
                throw new IOException("HTTP " + response.statusCode());
            }
        }
    }

    private HttpClient newClient() {
        return HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    private HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("User-Agent", "SeChat/" + currentVersion()).GET().build();
    }

    private String currentVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Compares dot-separated parts by their first number, so 1.10.0 is newer than 1.9.2 and a
     * suffix such as "-beta" is ignored. Missing parts count as 0.
     */
    private static boolean isNewer(String latest, String current) {
        // Example: "2.0" against "2.0.1" compares 2 with 2, then 0 with 0, then the missing part 0
        // with 1, so the result is false.
        String[] left = latest.split("\\.");
        String[] right = current.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(part(left, i), part(right, i));
            if (diff != 0) return diff > 0;
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) return 0;
        Matcher matcher = NUMBER.matcher(parts[index]);
        // A part with no digits, such as "RC", counts as 0, and "v2" counts as 2.
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    private void reply(CommandSender sender, String key, String fallback, String latestVersion) {
        // Posted to the main thread because the caller runs on the async pool. Both placeholders
        // are filled, even for texts that use only one.
        plugin.runSync(() -> plugin.getMessages().send(sender, key, fallback,
                "{current}", currentVersion(), "{latest}", latestVersion));
    }

    private void replyFailure(CommandSender sender, Exception exception) {
        // The text is computed on the async thread before posting, so the posted task captures
        // only a string.
        String error = describe(exception);
        plugin.runSync(() -> plugin.getMessages().send(sender, "update.failed", "&cUpdate check failed: {error}",
                "{error}", error));
    }

    private static String describe(Exception exception) {
        // An exception without a message is reported by its simple class name, so the reply never
        // reads "null".
        return exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
    }
}
