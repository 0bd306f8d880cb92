/*
 * Decides which commands a player may see and run, and enforces per-command cooldowns, using the
 * commands configuration. load() reads that configuration into a visibility mode, a list of
 * command paths, bypass permissions and cooldown rules. checkCommand parses a typed line into a
 * CommandPath and classifies it, and markCommandUsage then records the time of an allowed use in
 * the shared per-player cooldown map. shouldShowRoot and filterTabCompletions apply the same path
 * list to suggestions, and cleanup drops a player's timestamps. Callers are expected to call
 * checkCommand first and markCommandUsage only after letting the command through.
 */
package me.s0nd3r.sechat.managers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.command.CommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class CommandControlManager {

    private final SeChatPlugin plugin;
    /**
     * Player UUID to cooldown rule key (the rule's normalized path) to the epoch milliseconds of
     * the last use. Entries are added by markCommandUsage and removed by cleanup or load.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    private boolean enabled;
    private boolean visibilityEnabled;
    private boolean cooldownsEnabled;
    /**
     * These defaults hold only until the constructor's call to load replaces them.
     */
    private VisibilityMode visibilityMode = VisibilityMode.BLACKLIST;
    private String visibilityBypassPermission = "sechat.commands.visibility.bypass";
    private String cooldownBypassPermission = "sechat.commands.cooldown.bypass";
    /**
     * Parsed visibility paths. In BLACKLIST mode they are blocked; in WHITELIST mode they are the
     * only paths a non-bypassing player may run.
     */
    private List<CommandPath> visibilityEntries = List.of();
    private List<CooldownRule> cooldownRules = List.of();
    /**
     * Set after the first failed command-map lookup so later failures skip the log warning. It is
     * volatile so a write on one thread is seen by others.
     */
    private volatile boolean warnedAboutCommandMapAccess;

    /**
     * checkCommand tests for UNKNOWN first, then HIDDEN, then COOLDOWN, and returns ALLOWED
     * otherwise.
     */
    public enum CommandCheckType {
        ALLOWED,
        HIDDEN,
        COOLDOWN,
        UNKNOWN
    }

    public CommandControlManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        // The configuration is read right away, so the plugin's config manager must already return
        // the commands configuration at construction.
        load();
    }

    public void load() {
        // Old timestamps are dropped because rule keys can change with the new configuration, and
        // a stale key would never match again.
        cooldowns.clear();

        // Settings may sit under a "commands" section or at the top level of the file. The section
        // wins when it exists.
        FileConfiguration cfg = plugin.getConfigManager().commands();
        ConfigurationSection root = firstSection(
            cfg.getConfigurationSection("commands"),
            cfg
        );

        enabled = getBoolean(root, "enabled", false);

        // Only the first of these sections that exists is used; the later names are fallbacks and
        // are ignored when an earlier one is present.
        ConfigurationSection visibilitySection = firstSection(
            root == null ? null : root.getConfigurationSection("visibility"),
            root == null ? null : root.getConfigurationSection("hidden-commands"),
            root == null ? null : root.getConfigurationSection("hide-commands"),
            root == null ? null : root.getConfigurationSection("whitelist"),
            root == null ? null : root.getConfigurationSection("blacklist")
        );
        visibilityMode = resolveVisibilityMode(root, visibilitySection);
        // The global enabled flag gates both features. Visibility then also needs either its own
        // enabled flag or at least one entry found.
        visibilityEnabled = enabled && isVisibilityConfigured(root, visibilitySection);
        visibilityBypassPermission = resolveVisibilityBypass(root, visibilitySection);
        visibilityEntries = parsePaths(
            readVisibilityEntries(root, visibilitySection, visibilityMode)
        );

        ConfigurationSection cooldownSection = firstSection(
            root == null ? null : root.getConfigurationSection("cooldowns"),
            root == null ? null : root.getConfigurationSection("command-cooldowns")
        );
        // Cooldowns require an explicit enabled flag in their own section, so a missing section
        // leaves them off.
        cooldownsEnabled = enabled && getBoolean(cooldownSection, "enabled", false);
        // A value that trims to empty disables cooldown bypass for everyone, because
        // hasCooldownBypass rejects a blank permission.
        cooldownBypassPermission = cooldownSection == null
            ? "sechat.commands.cooldown.bypass"
            : cooldownSection.getString("bypass-permission", "sechat.commands.cooldown.bypass").trim();
        cooldownRules = parseCooldownRules(resolveCooldownRulesSection(cooldownSection));
    }

    /**
     * Forgets every cooldown timestamp for one player. A null id is ignored.
     */
    public void cleanup(UUID playerId) {
        if (playerId == null) {
            return;
        }
        cooldowns.remove(playerId);
    }

    /**
     * Returns true (show) when filtering is off, the player is null or bypasses, or the name does
     * not parse. Otherwise the name, with any namespace removed, is tested like a one-token
     * suggestion.
     */
    public boolean shouldShowRoot(Player player, String root) {
        if (!isVisibilityActive() || player == null || hasVisibilityBypass(player)) {
            return true;
        }
        CommandPath candidate = CommandPath.fromSingleToken(root);
        if (candidate == null) {
            return true;
        }
        return isSuggestionVisible(candidate);
    }

    /**
     * Always returns a new list. The list is an unfiltered copy when filtering is off, the player
     * bypasses, or the buffer does not start with a slash.
     */
    public List<String> filterTabCompletions(Player player, String buffer, Collection<String> completions) {
        if (!isVisibilityActive() || player == null || hasVisibilityBypass(player) || completions == null || completions.isEmpty()) {
            return completions == null ? List.of() : new ArrayList<>(completions);
        }

        CommandBuffer commandBuffer = CommandBuffer.parse(buffer);
        if (commandBuffer == null) {
            return new ArrayList<>(completions);
        }

        List<String> filtered = new ArrayList<>(completions.size());
        for (String completion : completions) {
            // Each completion is appended to the tokens already typed, so the whole path is
            // judged. For example, buffer "/warp " with completion "home" gives the path "warp
            // home". A completion that does not parse is kept.
            CommandPath candidate = commandBuffer.resolveCompletion(completion);
            if (candidate == null || isSuggestionVisible(candidate)) {
                filtered.add(completion);
            }
        }
        return filtered;
    }

    public CommandCheckResult checkCommand(Player player, String rawCommandLine) {
        CommandPath actualPath = CommandPath.fromInput(rawCommandLine);
        if (actualPath == null) {
            // Blank input or a lone slash gives ALLOWED with a null path and a null rule.
            return CommandCheckResult.allow(null, null);
        }
        // An unregistered command is reported as UNKNOWN before visibility is considered.
        if (!isKnownCommand(rawCommandLine, actualPath.rawRootToken(), actualPath.rootToken())) {
            return CommandCheckResult.unknown(actualPath);
        }

        // A null or bypassing player skips this test. Hidden is checked before cooldown, so no
        // remaining time is reported for a command the player may not run.
        if (isVisibilityActive()
            && player != null
            && !hasVisibilityBypass(player)
            && !isExecutionAllowed(actualPath)) {
            return CommandCheckResult.hidden(actualPath);
        }

        CooldownRule rule = resolveCooldownRule(actualPath);
        if (rule == null || player == null || hasCooldownBypass(player)) {
            // ALLOWED still carries the matched rule so that markCommandUsage can start its
            // cooldown.
            return CommandCheckResult.allow(actualPath, rule);
        }

        long remainingMillis = getRemainingCooldown(player.getUniqueId(), rule);
        if (remainingMillis > 0L) {
            return CommandCheckResult.cooldown(actualPath, rule, remainingMillis);
        }
        return CommandCheckResult.allow(actualPath, rule);
    }

    /**
     * Records a use only for an ALLOWED result that has a rule. The time is stored under the rule
     * key, so every command matched by one rule shares a single cooldown.
     */
    public void markCommandUsage(Player player, CommandCheckResult result) {
        if (player == null || result == null) {
            return;
        }
        if (result.type() != CommandCheckType.ALLOWED || result.rule() == null || hasCooldownBypass(player)) {
            return;
        }
        Map<String, Long> playerCooldowns = cooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        playerCooldowns.put(result.rule().key(), System.currentTimeMillis());
    }

    /**
     * Rounds up to whole seconds, so 1500 ms shows "2" and 1 ms shows "1". The result is "0" only
     * when nothing remains.
     */
    public String formatRemainingSeconds(long remainingMillis) {
        if (remainingMillis <= 0L) {
            return "0";
        }
        return String.valueOf((long) Math.ceil(remainingMillis / 1000.0D));
    }

    /**
     * An enabled filter with an empty list is treated as off, so an empty whitelist does not hide
     * every command.
     */
    private boolean isVisibilityActive() {
        return visibilityEnabled && !visibilityEntries.isEmpty();
    }

    private boolean isCooldownActive() {
        return cooldownsEnabled && !cooldownRules.isEmpty();
    }

    /**
     * A null or blank permission means nobody bypasses.
     */
    private boolean hasVisibilityBypass(Player player) {
        return player != null
            && visibilityBypassPermission != null
            && !visibilityBypassPermission.isBlank()
            && player.hasPermission(visibilityBypassPermission);
    }

    private boolean hasCooldownBypass(Player player) {
        return player != null
            && cooldownBypassPermission != null
            && !cooldownBypassPermission.isBlank()
            && player.hasPermission(cooldownBypassPermission);
    }

    /**
     * In WHITELIST mode the test is reversed: a suggestion shows when it is a prefix of some
     * allowed entry. With "warp home" whitelisted, the partial "warp" is still offered so the
     * player can reach "warp home". In BLACKLIST mode any suggestion under a blocked entry is
     * hidden.
     */
    private boolean isSuggestionVisible(CommandPath candidate) {
        return switch (visibilityMode) {
            case BLACKLIST -> visibilityEntries.stream().noneMatch(entry -> entry.isPrefixOf(candidate));
            case WHITELIST -> visibilityEntries.stream().anyMatch(candidate::isPrefixOf);
        };
    }

    /**
     * The typed path must fall under an entry. With "warp home" whitelisted, "/warp home base"
     * runs but "/warp" alone does not. With "warp" blacklisted, "/warp" and every subcommand are
     * blocked.
     */
    private boolean isExecutionAllowed(CommandPath actualPath) {
        return switch (visibilityMode) {
            case BLACKLIST -> visibilityEntries.stream().noneMatch(entry -> entry.isPrefixOf(actualPath));
            case WHITELIST -> visibilityEntries.stream().anyMatch(entry -> entry.isPrefixOf(actualPath));
        };
    }

    /**
     * The most specific matching rule wins. Rules "home" and "home set" both match "/home set
     * base", and the two-token "home set" is chosen.
     */
    private CooldownRule resolveCooldownRule(CommandPath actualPath) {
        if (!isCooldownActive() || actualPath == null) {
            return null;
        }
        return cooldownRules.stream()
            .filter(rule -> rule.path().isPrefixOf(actualPath))
            .max(Comparator.comparingInt(rule -> rule.path().size()))
            .orElse(null);
    }

    /**
     * Example: a 30 s rule last used 12000 ms ago gives 30000 - 12000 = 18000 ms. With no recorded
     * use, the last use defaults to 0, the elapsed time is huge, and the result clamps to 0.
     */
    private long getRemainingCooldown(UUID playerId, CooldownRule rule) {
        if (playerId == null || rule == null) {
            return 0L;
        }
        Map<String, Long> playerCooldowns = cooldowns.get(playerId);
        if (playerCooldowns == null) {
            return 0L;
        }

        long lastUse = playerCooldowns.getOrDefault(rule.key(), 0L);
        long cooldownMillis = rule.cooldownSeconds() * 1000L;
        return Math.max(0L, cooldownMillis - (System.currentTimeMillis() - lastUse));
    }

    /**
     * Returns true whenever the check cannot be made (lines starting with two slashes, or no
     * command map), so a lookup failure never marks a command unknown.
     */
    private boolean isKnownCommand(String rawCommandLine, String rawRootToken, String normalizedRootToken) {
        if (rawCommandLine != null && rawCommandLine.trim().startsWith("//")) {
            return true;
        }

        CommandMap commandMap = resolveCommandMap();
        if (commandMap == null) {
            return true;
        }

        // A namespaced root such as "plugin:msg" is looked up as typed (lowercased), because the
        // normalized token has lost its namespace.
        if (rawRootToken != null && rawRootToken.contains(":")) {
            return commandMap.getCommand(rawRootToken) != null;
        }

        return normalizedRootToken != null
            && !normalizedRootToken.isBlank()
            && commandMap.getCommand(normalizedRootToken) != null;
    }

    /**
     * Looks up the command map by reflection on every call. It first tries a public getCommandMap
     * method on the server class, then that class's declared commandMap field. A result that is
     * not a CommandMap, or any reflective failure, falls through to the next attempt.
     */
    private CommandMap resolveCommandMap() {
        try {
            Method method = plugin.getServer().getClass().getMethod("getCommandMap");
            Object value = method.invoke(plugin.getServer());
            if (value instanceof CommandMap commandMap) {
                return commandMap;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            Field field = plugin.getServer().getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            Object value = field.get(plugin.getServer());
            if (value instanceof CommandMap commandMap) {
                return commandMap;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        // After the warning, returning null makes isKnownCommand accept every command.
        if (!warnedAboutCommandMapAccess) {
            warnedAboutCommandMapAccess = true;
            plugin.getLogger().warning("Failed to access the Bukkit command map. Unknown-command customization is disabled.");
        }
        return null;
    }

    /**
     * Entries that do not parse into a path are dropped.
     */
    private List<CommandPath> parsePaths(List<String> rawEntries) {
        if (rawEntries == null || rawEntries.isEmpty()) {
            return List.of();
        }

        List<CommandPath> parsed = new ArrayList<>();
        for (String rawEntry : rawEntries) {
            CommandPath path = CommandPath.fromConfig(rawEntry);
            if (path != null) {
                parsed.add(path);
            }
        }
        return parsed;
    }

    /**
     * Each direct key is a command path and its value a cooldown. Values that are zero, negative
     * or not numeric are skipped. This also skips keys like "enabled" or "bypass-permission" when
     * the rules sit in the cooldown section itself.
     */
    private List<CooldownRule> parseCooldownRules(ConfigurationSection section) {
        if (section == null) {
            return List.of();
        }

        List<CooldownRule> parsed = new ArrayList<>();
        for (String rawPath : section.getKeys(false)) {
            CommandPath path = CommandPath.fromConfig(rawPath);
            if (path == null) {
                continue;
            }

            Object rawValue = section.get(rawPath);
            long seconds = Math.max(0L, resolveCooldownSeconds(rawValue));
            if (seconds <= 0L) {
                continue;
            }
            parsed.add(new CooldownRule(path, seconds));
        }
        return parsed;
    }

    /**
     * Accepts a number, a numeric string, or a nested section holding "seconds", "cooldown" or
     * "time" (the first non-null is used). For example, "spawn: {seconds: 10}" gives 10. Decimal
     * numbers are truncated by longValue, and anything else gives 0.
     */
    private long resolveCooldownSeconds(Object rawValue) {
        if (rawValue instanceof Number number) {
            return number.longValue();
        }
        if (rawValue instanceof String stringValue) {
            try {
                return Long.parseLong(stringValue.trim());
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        if (rawValue instanceof ConfigurationSection ruleSection) {
            Object secondsValue = firstNonNull(
                ruleSection.get("seconds"),
                ruleSection.get("cooldown"),
                ruleSection.get("time")
            );
            return resolveCooldownSeconds(secondsValue);
        }
        return 0L;
    }

    private List<String> readVisibilityEntries(
        ConfigurationSection root,
        ConfigurationSection visibilitySection,
        VisibilityMode mode
    ) {
        // Lists at the root level take priority over those in the visibility section.
        List<String> rootEntries = readVisibilityEntries(root, mode);
        if (!rootEntries.isEmpty()) {
            return rootEntries;
        }
        return readVisibilityEntries(visibilitySection, mode);
    }

    /**
     * An explicit "mode" key, or else "type", decides first, and an unrecognized value falls back
     * to BLACKLIST. Otherwise whitelist hints are checked before blacklist hints, so a
     * configuration with both counts as WHITELIST.
     */
    private VisibilityMode resolveVisibilityMode(ConfigurationSection root, ConfigurationSection visibilitySection) {
        String explicitMode = getString(visibilitySection, "mode", getString(visibilitySection, "type", ""));
        if (!explicitMode.isBlank()) {
            return VisibilityMode.fromConfig(explicitMode);
        }

        if (hasVisibilityList(root, "whitelist")
            || hasVisibilityList(visibilitySection, "whitelist")
            || hasNamedChildSection(root, "whitelist")
            || hasNamedChildSection(visibilitySection, "whitelist")
            || isNamedSection(visibilitySection, "whitelist")) {
            return VisibilityMode.WHITELIST;
        }
        if (hasVisibilityList(root, "blacklist")
            || hasVisibilityList(visibilitySection, "blacklist")
            || hasNamedChildSection(root, "blacklist")
            || hasNamedChildSection(visibilitySection, "blacklist")
            || isNamedSection(visibilitySection, "blacklist")) {
            return VisibilityMode.BLACKLIST;
        }
        return VisibilityMode.BLACKLIST;
    }

    private boolean isVisibilityConfigured(ConfigurationSection root, ConfigurationSection visibilitySection) {
        // An explicit enabled key in the section overrides everything. Without it, visibility is
        // on when any list is found in the root or the section.
        if (visibilitySection != null && visibilitySection.contains("enabled")) {
            return visibilitySection.getBoolean("enabled", false);
        }
        return hasVisibilityEntries(root) || hasVisibilityEntries(visibilitySection);
    }

    private String resolveVisibilityBypass(ConfigurationSection root, ConfigurationSection visibilitySection) {
        // The section's bypass permission overrides the root's, and the default applies when
        // neither has one.
        if (visibilitySection != null && visibilitySection.contains("bypass-permission")) {
            return visibilitySection.getString("bypass-permission", "sechat.commands.visibility.bypass").trim();
        }
        if (root != null && root.contains("bypass-permission")) {
            return root.getString("bypass-permission", "sechat.commands.visibility.bypass").trim();
        }
        return "sechat.commands.visibility.bypass";
    }

    /**
     * All three mode keys are tried, so entries count no matter which mode name they are filed
     * under.
     */
    private boolean hasVisibilityEntries(ConfigurationSection section) {
        return !readVisibilityEntries(section, visibilityMode).isEmpty()
            || !readVisibilityEntries(section, VisibilityMode.WHITELIST).isEmpty()
            || !readVisibilityEntries(section, VisibilityMode.BLACKLIST).isEmpty();
    }

    /**
     * Direct string lists are searched first, in this order. Child sections with the same names
     * come next, where a child's own list (found recursively) wins over its keys. For example, a
     * child "whitelist" with keys "spawn" and "enabled" yields ["spawn"].
     */
    private List<String> readVisibilityEntries(ConfigurationSection section, VisibilityMode mode) {
        if (section == null) {
            return Collections.emptyList();
        }

        List<String> directEntries = firstNonEmptyList(
            section.getStringList(mode.key()),
            section.getStringList("entries"),
            section.getStringList("commands"),
            section.getStringList("list"),
            section.getStringList("whitelist"),
            section.getStringList("blacklist")
        );
        if (!directEntries.isEmpty()) {
            return directEntries;
        }

        for (String containerName : visibilityContainerNames(mode)) {
            ConfigurationSection child = section.getConfigurationSection(containerName);
            if (child == null) {
                continue;
            }

            List<String> nestedEntries = readVisibilityEntries(child, mode);
            if (!nestedEntries.isEmpty()) {
                return nestedEntries;
            }

            List<String> keyedEntries = readVisibilityKeys(child);
            if (!keyedEntries.isEmpty()) {
                return keyedEntries;
            }
        }

        return Collections.emptyList();
    }

    private List<String> visibilityContainerNames(VisibilityMode mode) {
        return List.of(
            mode.key(),
            "entries",
            "commands",
            "list",
            "whitelist",
            "blacklist"
        );
    }

    /**
     * Keys are kept as written; CommandPath.fromConfig later lowercases them.
     */
    private List<String> readVisibilityKeys(ConfigurationSection section) {
        if (section == null) {
            return Collections.emptyList();
        }

        List<String> keys = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            if (isVisibilityMetaKey(key)) {
                continue;
            }
            keys.add(key);
        }
        return keys;
    }

    /**
     * The comparison ignores case. A null key counts as meta, so it never becomes an entry.
     */
    private boolean isVisibilityMetaKey(String key) {
        if (key == null) {
            return true;
        }
        return key.equalsIgnoreCase("enabled")
            || key.equalsIgnoreCase("mode")
            || key.equalsIgnoreCase("type")
            || key.equalsIgnoreCase("bypass-permission");
    }

    private boolean hasVisibilityList(ConfigurationSection section, String path) {
        return section != null && !section.getStringList(path).isEmpty();
    }

    private boolean hasNamedChildSection(ConfigurationSection section, String path) {
        ConfigurationSection child = section == null ? null : section.getConfigurationSection(path);
        return child != null && !child.getKeys(false).isEmpty();
    }

    /**
     * This catches a visibility section that was itself found under the "whitelist" or "blacklist"
     * key, since getName returns the last part of the section's path.
     */
    private boolean isNamedSection(ConfigurationSection section, String expectedName) {
        return section != null && expectedName.equalsIgnoreCase(section.getName());
    }

    /**
     * Rules may be nested under a "commands" child, or listed directly in the cooldown section.
     */
    private ConfigurationSection resolveCooldownRulesSection(ConfigurationSection cooldownSection) {
        if (cooldownSection == null) {
            return null;
        }

        ConfigurationSection nestedCommands = cooldownSection.getConfigurationSection("commands");
        if (nestedCommands != null) {
            return nestedCommands;
        }

        return cooldownSection;
    }

    @SafeVarargs
    private final <T> T firstNonNull(T... values) {
        if (values == null) {
            return null;
        }
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private ConfigurationSection firstSection(ConfigurationSection... sections) {
        return firstNonNull(sections);
    }

    /**
     * Returns the first non-empty list itself, not a copy.
     */
    @SafeVarargs
    private final List<String> firstNonEmptyList(List<String>... lists) {
        if (lists == null) {
            return Collections.emptyList();
        }
        for (List<String> list : lists) {
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        return Collections.emptyList();
    }

    private boolean getBoolean(ConfigurationSection section, String path, boolean fallback) {
        return section == null ? fallback : section.getBoolean(path, fallback);
    }

    private String getString(ConfigurationSection section, String path, String fallback) {
        return section == null ? fallback : section.getString(path, fallback);
    }

    /**
     * A normalized command line: lowercased tokens with the leading slash removed and any
     * namespace stripped from the root. rawRootToken keeps the namespace for command-map lookup.
     * For example, "/Plugin:Msg Bob" gives tokens ["msg","bob"] and raw root "plugin:msg".
     */
    public record CommandPath(List<String> tokens, String rawRootToken) {

        public static CommandPath fromInput(String rawInput) {
            if (rawInput == null || rawInput.isBlank()) {
                return null;
            }

            String content = rawInput.trim();
            if (content.startsWith("/")) {
                content = content.substring(1);
            }
            if (content.isBlank()) {
                return null;
            }

            String[] parts = content.split("\\s+");
            if (parts.length == 0) {
                return null;
            }

            List<String> normalizedTokens = normalizeTokens(parts);
            if (normalizedTokens.isEmpty()) {
                return null;
            }
            return new CommandPath(List.copyOf(normalizedTokens), normalizeRawRoot(parts[0]));
        }

        /**
         * Uses the same parsing as fromInput, so configuration entries compare equal to typed
         * commands.
         */
        public static CommandPath fromConfig(String rawInput) {
            if (rawInput == null || rawInput.isBlank()) {
                return null;
            }
            return fromInput(rawInput);
        }

        /**
         * Here the raw root equals the stripped name, so no namespace is kept.
         */
        public static CommandPath fromSingleToken(String token) {
            if (token == null || token.isBlank()) {
                return null;
            }
            String normalizedRoot = normalizeToken(token, true);
            if (normalizedRoot.isBlank()) {
                return null;
            }
            return new CommandPath(List.of(normalizedRoot), normalizedRoot);
        }

        /**
         * Compares token by token, so ["home"] is a prefix of ["home","set"] but not the reverse.
         * A path is a prefix of itself.
         */
        public boolean isPrefixOf(CommandPath other) {
            if (other == null || this.tokens.size() > other.tokens.size()) {
                return false;
            }
            for (int index = 0; index < this.tokens.size(); index++) {
                if (!this.tokens.get(index).equals(other.tokens.get(index))) {
                    return false;
                }
            }
            return true;
        }

        public int size() {
            return this.tokens.size();
        }

        public String rootToken() {
            return this.tokens.isEmpty() ? "" : this.tokens.getFirst();
        }

        public String normalizedValue() {
            return String.join(" ", this.tokens);
        }

        public String displayValue() {
            return "/" + normalizedValue();
        }

        private static List<String> normalizeTokens(String[] rawTokens) {
            List<String> tokens = new ArrayList<>(rawTokens.length);
            for (int index = 0; index < rawTokens.length; index++) {
                String normalized = normalizeToken(rawTokens[index], index == 0);
                if (!normalized.isBlank()) {
                    tokens.add(normalized);
                }
            }
            return tokens;
        }

        private static String normalizeRawRoot(String rawRoot) {
            if (rawRoot == null) {
                return "";
            }
            String normalized = rawRoot.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }
            return normalized;
        }

        /**
         * The namespace is removed only when something follows the colon: "plugin:warp" becomes
         * "warp", but "plugin:" stays. A token of just "/" becomes empty and normalizeTokens drops
         * it.
         */
        private static String normalizeToken(String rawToken, boolean stripNamespace) {
            if (rawToken == null) {
                return "";
            }

            String normalized = rawToken.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }

            if (stripNamespace) {
                int namespaceSeparator = normalized.indexOf(':');
                if (namespaceSeparator >= 0 && namespaceSeparator + 1 < normalized.length()) {
                    normalized = normalized.substring(namespaceSeparator + 1);
                }
            }
            return normalized;
        }
    }

    /**
     * When built by parseCooldownRules, cooldownSeconds is always positive.
     */
    public record CooldownRule(CommandPath path, long cooldownSeconds) {

        public String key() {
            return this.path.normalizedValue();
        }
    }

    /**
     * remainingMillis is nonzero only for COOLDOWN, and rule is null for HIDDEN and UNKNOWN.
     */
    public record CommandCheckResult(
        CommandCheckType type,
        CommandPath path,
        CooldownRule rule,
        long remainingMillis
    ) {

        public static CommandCheckResult allow(CommandPath path, CooldownRule rule) {
            return new CommandCheckResult(CommandCheckType.ALLOWED, path, rule, 0L);
        }

        public static CommandCheckResult hidden(CommandPath path) {
            return new CommandCheckResult(CommandCheckType.HIDDEN, path, null, 0L);
        }

        public static CommandCheckResult cooldown(CommandPath path, CooldownRule rule, long remainingMillis) {
            return new CommandCheckResult(CommandCheckType.COOLDOWN, path, rule, remainingMillis);
        }

        public static CommandCheckResult unknown(CommandPath path) {
            return new CommandCheckResult(CommandCheckType.UNKNOWN, path, null, 0L);
        }

        public String displayPath() {
            return this.path == null ? "" : this.path.displayValue();
        }
    }

    /**
     * Holds the tokens fully typed before the word currently being completed.
     */
    private record CommandBuffer(List<String> prefixTokens) {

        /**
         * "/warp ho" gives ["warp"], and "/warp " gives ["warp"] because of the trailing space.
         * "/" gives an empty prefix. A buffer without a leading slash returns null.
         */
        static CommandBuffer parse(String buffer) {
            if (buffer == null || buffer.isBlank() || buffer.charAt(0) != '/') {
                return null;
            }

            String withoutSlash = buffer.substring(1);
            if (withoutSlash.trim().isEmpty()) {
                return new CommandBuffer(List.of());
            }

            boolean trailingSpace = !withoutSlash.isEmpty()
                && Character.isWhitespace(withoutSlash.charAt(withoutSlash.length() - 1));
            String trimmed = withoutSlash.trim();
            if (trimmed.isBlank()) {
                return null;
            }

            String[] parts = trimmed.split("\\s+");
            List<String> normalized = CommandPath.normalizeTokens(parts);
            if (normalized.isEmpty()) {
                return null;
            }

            List<String> prefix = trailingSpace
                ? normalized
                : normalized.subList(0, Math.max(0, normalized.size() - 1));
            return new CommandBuffer(List.copyOf(prefix));
        }

        /**
         * A completion may carry its own leading slash. A root-level completion like "/warp" with
         * an empty prefix gives the path "warp".
         */
        CommandPath resolveCompletion(String completion) {
            if (completion == null || completion.isBlank()) {
                return null;
            }

            String raw = completion.trim();
            if (raw.startsWith("/")) {
                raw = raw.substring(1).trim();
            }
            if (raw.isBlank()) {
                return null;
            }

            String[] completionTokens = raw.split("\\s+");
            List<String> normalizedCompletion = CommandPath.normalizeTokens(completionTokens);
            if (normalizedCompletion.isEmpty()) {
                return null;
            }

            List<String> merged = new ArrayList<>(prefixTokens.size() + normalizedCompletion.size());
            merged.addAll(prefixTokens);
            merged.addAll(normalizedCompletion);
            return merged.isEmpty() ? null : new CommandPath(List.copyOf(merged), merged.getFirst());
        }
    }

    private enum VisibilityMode {
        BLACKLIST,
        WHITELIST;

        /**
         * Gives "blacklist" or "whitelist", which is also used as the name of the configuration
         * list.
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matching ignores case. A blank or unrecognized value gives BLACKLIST.
         */
        static VisibilityMode fromConfig(String rawValue) {
            if (rawValue == null || rawValue.isBlank()) {
                return BLACKLIST;
            }
            try {
                return VisibilityMode.valueOf(rawValue.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return BLACKLIST;
            }
        }
    }
}
