/*
 * Runs each chat message through a fixed sequence of moderation rules read from the moderation
 * config, and returns a ModerationResult that either blocks the message with localized feedback or
 * allows it, possibly with changed text. The constructor calls load, and load can be called again
 * to pick up new settings. Per-player state lives in four concurrent maps keyed by UUID:
 * registerJoin fills the join time, check reads and updates the rest, and cleanup removes all of
 * it. Public chat goes through check, while checkPrivateMessage and checkContent skip the
 * cooldown, new-player and repeat rules. filterBadWordsOnly runs only the word filter.
 */
package me.s0nd3r.sechat.managers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ModerationResult;
import me.s0nd3r.sechat.utils.ColorUtil;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class ModerationManager {

    private static final Pattern LINK_PATTERN = Pattern.compile(
            "(?i)(?:(?:h[\\p{L}]*t[\\p{L}]*t[\\p{L}]*p[\\p{L}]*s?\\s*:[\\\\/]{2})|(?:www\\s*\\.)|(?:[a-zA-Z0-9][-a-zA-Z0-9]*(?:\\s*(?:[\\[\\(]\\s*|\\s)\\.\\s*[\\]\\)]?\\s*|\\.)[a-zA-Z]{2,}))\\S*"
    );

    /**
     * Four groups of 1 to 3 digits joined by an ASCII, fullwidth or ideographic full stop, with
     * optional spaces and brackets around each stop, so "1 [.] 2 . 3 . 4" matches. Group values
     * are not range-checked.
     */
    private static final Pattern IP_PATTERN = Pattern.compile(
            "(?:\\d{1,3})(?:\\s*[\\[\\(]?\\s*[.．。]\\s*[\\]\\)]?\\s*\\d{1,3}){3}"
    );

    private final SeChatPlugin plugin;
    /**
     * Epoch seconds of the player's last public message that passed every check.
     */
    private final Map<UUID, Long> antiSpamMap = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds that the new-player rule counts from.
     */
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();
    /**
     * Output of normalizeForComparison for the last public message that passed the repeat check.
     */
    private final Map<UUID, String> lastNormalizedMessages = new ConcurrentHashMap<>();
    /**
     * Number of consecutive stored messages that were similar to the one before them.
     */
    private final Map<UUID, Integer> similarMessageStrikes = new ConcurrentHashMap<>();

    /**
     * Every setting field below is overwritten by load. The per-player maps above are not cleared,
     * so cooldowns and strikes carry over a reload.
     */
    private boolean antiSpamEnabled;
    private long antiSpamCooldownSec;
    private String antiSpamFallback;
    private boolean newbieEnabled;
    private long newbieBlockSec;
    private String newbieFallback;
    private boolean filterEnabled;
    private String filterMode;
    private String filterAction;
    private String filterSymbol;
    private String filterCustomReplacement;
    private List<BadWordRule> badWords = List.of();
    private boolean linkBlockEnabled;
    private boolean ipBlockEnabled;
    private String blockedLinksFallback;
    private boolean unicodeCheckEnabled;
    private Set<Integer> allowedUnicodeCodePoints = Set.of();
    private boolean caseCheckEnabled;
    private int maxUpperPercent;
    private boolean caseStrict;
    private boolean sameMessageEnabled;
    private int samePercent;
    private int maxSameCount;

    public ModerationManager(SeChatPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * Negative times and percentages are raised to 0. samePercent is clamped to 1..100 and
     * maxSameCount to at least 1. Mode and action are lowercased, so the config can use any case.
     */
    public void load() {
        FileConfiguration cfg = plugin.getConfigManager().moderation();
        antiSpamEnabled = cfg.getBoolean("anti-spam.enabled", true);
        antiSpamCooldownSec = Math.max(0, cfg.getLong("anti-spam.cooldown", 3));
        antiSpamFallback = cfg.getString("anti-spam.message", "&cPlease wait {time} sec.");
        newbieEnabled = cfg.getBoolean("new-player-chat.enabled", true);
        newbieBlockSec = Math.max(0, cfg.getLong("new-player-chat.block-time", 300));
        newbieFallback = cfg.getString("new-player-chat.message", "&cChat will be available in {time} sec.");
        filterEnabled = cfg.getBoolean("filter.enabled", true);
        filterMode = cfg.getString("filter.mode", "partial").toLowerCase(Locale.ROOT);
        filterAction = cfg.getString("filter.action", "replace").toLowerCase(Locale.ROOT);
        filterSymbol = cfg.getString("filter.symbol", "*");
        filterCustomReplacement = cfg.getString("filter.custom-replacement", "***");
        badWords = compileBadWords(cfg.getStringList("filter.bad-words"));
        linkBlockEnabled = cfg.getBoolean("link-blocking.enabled", true);
        ipBlockEnabled = cfg.getBoolean("ip-blocking.enabled", true);
        blockedLinksFallback = cfg.getString("blocked-message", "&cLinks and IPs are not allowed.");
        unicodeCheckEnabled = cfg.getBoolean("unicode.enabled", true);
        allowedUnicodeCodePoints = resolveAllowedUnicode(cfg);
        caseCheckEnabled = cfg.getBoolean("case-check.enabled", true);
        maxUpperPercent = Math.max(0, cfg.getInt("case-check.max-uppercase-percent", 70));
        caseStrict = cfg.getBoolean("case-check.strict", false);
        sameMessageEnabled = cfg.getBoolean("same-messages.enabled", true);
        samePercent = Math.max(1, Math.min(100, cfg.getInt("same-messages.same-percents", 70)));
        maxSameCount = Math.max(1, cfg.getInt("same-messages.max-same-message", 2));
    }

    /**
     * A positive first-join time from the database wins. Otherwise "now" is used, so the
     * new-player block starts at this join. For example, with a 300 s block, a player first seen
     * 100 s ago stays blocked for 200 s more.
     */
    public void registerJoin(UUID playerId) {
        long dbJoinTime = plugin.getDatabaseManager().getFirstJoinTime(playerId);
        long joinTime = dbJoinTime > 0L ? dbJoinTime : System.currentTimeMillis();
        joinTimes.put(playerId, joinTime);
    }

    public void cleanup(UUID playerId) {
        antiSpamMap.remove(playerId);
        joinTimes.remove(playerId);
        lastNormalizedMessages.remove(playerId);
        similarMessageStrikes.remove(playerId);
    }

    public ModerationResult check(Player player, String message, String originalMessage) {
        return check(player, message, originalMessage, true, true, true);
    }

    /**
     * Same flags as checkContent: no cooldown, no new-player block, no repeat check, and the
     * cooldown timestamp is never updated.
     */
    public ModerationResult checkPrivateMessage(Player player, String message, String originalMessage) {
        return check(player, message, originalMessage, false, false, false);
    }

    public ModerationResult checkContent(Player player, String message, String originalMessage) {
        return check(player, message, originalMessage, false, false, false);
    }

    /**
     * Rules run in order: cooldown, new-player, unicode, links/IPs, word filter, caps, repeats.
     * The first failing rule returns a block. "message" is checked and rewritten as it goes, while
     * originalMessage is only passed into the result. The general bypass permission returns the
     * message untouched.
     */
    private ModerationResult check(Player player, String message, String originalMessage, boolean applyAntiSpam, boolean applyNewbieBlock, boolean applySameMessageCheck) {
        if (player.hasPermission("sechat.bypass")) return ModerationResult.allow(originalMessage, message, false);
        boolean modified = false;
        boolean updateAntiSpam = false;
        if (applyAntiSpam && antiSpamEnabled && !player.hasPermission("sechat.bypass.spam")) {
            // With a 3 s cooldown, a last message at second 100 and now at 101, 1 < 3 blocks and
            // {time} shows 2. A player with no entry reads 0, so the difference is huge and
            // passes.
            long nowSec = System.currentTimeMillis() / 1000L;
            long lastMessageSec = antiSpamMap.getOrDefault(player.getUniqueId(), 0L);
            if (nowSec - lastMessageSec < antiSpamCooldownSec) {
                String feedback = plugin.getMessages().get(player, "moderation.anti-spam", antiSpamFallback, "{time}", String.valueOf(antiSpamCooldownSec - (nowSec - lastMessageSec)));
                return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
            }
            // The timestamp is only written in finalizeModeration, so a message blocked by a later
            // rule does not restart the cooldown.
            updateAntiSpam = true;
        }
        if (applyNewbieBlock && newbieEnabled && !player.hasPermission("sechat.bypass.newbie")) {
            Long joinedAt = joinTimes.get(player.getUniqueId());
            // An unknown join time skips only this check, not the ones after it.
            long elapsedSec = joinedAt == null ? Long.MAX_VALUE : (System.currentTimeMillis() - joinedAt) / 1000L;
            if (elapsedSec < newbieBlockSec) {
                String feedback = plugin.getMessages().get(player, "moderation.newbie-block", newbieFallback, "{time}", String.valueOf(newbieBlockSec - elapsedSec));
                return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
            }
        }
        if (unicodeCheckEnabled && !player.hasPermission("sechat.bypass.unicode")) {
            // Color codes are stripped first, so only visible text is scanned.
            Integer blockedCodePoint = findBlockedCodePoint(ColorUtil.strip(message));
            if (blockedCodePoint != null) {
                String feedback = plugin.getMessages().get(player, "moderation.unicode-blocked", "&cUnicode symbols are forbidden.", "{char}", new String(Character.toChars(blockedCodePoint)));
                return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
            }
        }
        // Links and IPs share one bypass permission and one feedback key. They are matched against
        // the text with color codes still present.
        if (!player.hasPermission("sechat.bypass.links")) {
            if (linkBlockEnabled && LINK_PATTERN.matcher(message).find()) {
                String feedback = plugin.getMessages().get(player, "moderation.links-blocked", blockedLinksFallback);
                return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
            }
            if (ipBlockEnabled && IP_PATTERN.matcher(message).find()) {
                String feedback = plugin.getMessages().get(player, "moderation.links-blocked", blockedLinksFallback);
                return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
            }
        }
        if (filterEnabled && !player.hasPermission("sechat.bypass.filter")) {
            FilterResult result = applyFilter(message);
            if (result.blocked()) {
                String feedback = plugin.getMessages().get(player, "moderation.filter-blocked", "&cYour message contains forbidden words.");
                return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
            }
            // The filter may mask words without blocking, so a changed text marks the result as
            // modified.
            modified = modified || !result.message().equals(message);
            message = result.message();
        }
        if (caseCheckEnabled && !player.hasPermission("sechat.bypass.caps")) {
            String plain = ColorUtil.strip(message);
            // Counts are per UTF-16 char. A message is only judged with at least 5 letters.
            // Integer division floors the percent: "HELLO WORLd" gives 9*100/10 = 90 > 70.
            long uppercase = plain.chars().filter(Character::isUpperCase).count();
            long letters = plain.chars().filter(Character::isLetter).count();
            if (letters > 4 && (uppercase * 100 / letters) > maxUpperPercent) {
                if (caseStrict) {
                    String feedback = plugin.getMessages().get(player, "moderation.caps-blocked", "&cToo many uppercase letters.");
                    return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
                }
                // The whole message is lowercased, not only the stripped text that was measured.
                message = message.toLowerCase(Locale.ROOT);
                modified = true;
            }
        }
        if (applySameMessageCheck && sameMessageEnabled && !player.hasPermission("sechat.bypass.spam")) {
            UUID playerId = player.getUniqueId();
            String normalized = normalizeForComparison(message);
            String previous = lastNormalizedMessages.get(playerId);
            int currentStrike = similarMessageStrikes.getOrDefault(playerId, 0);
            // A strike is added when the message is similar enough to the stored one, and the
            // count resets to 0 otherwise. With maxSameCount 2, the first "hi" gives 0 and a
            // second gives 1, both allowed. A third reaches 2 and is blocked.
            int nextStrike = previous != null && similarity(previous, normalized) >= samePercent ? currentStrike + 1 : 0;
            if (nextStrike >= maxSameCount) {
                String feedback = plugin.getMessages().get(player, "moderation.spam-blocked", "&cPlease do not repeat the same messages.");
                return ModerationResult.block(originalMessage, feedback, ColorUtil.strip(feedback));
            }
            // Blocked repeats return before this point, so the stored strike stays at its previous
            // value. Each further similar message is then blocked until a different one resets the
            // count.
            lastNormalizedMessages.put(playerId, normalized);
            similarMessageStrikes.put(playerId, nextStrike);
        }
        return finalizeModeration(player.getUniqueId(), originalMessage, message, updateAntiSpam, modified);
    }

    private ModerationResult finalizeModeration(UUID playerId, String originalMessage, String message, boolean updateAntiSpam, boolean modified) {
        if (updateAntiSpam) antiSpamMap.put(playerId, System.currentTimeMillis() / 1000L);
        return ModerationResult.allow(originalMessage, message, modified);
    }

    /**
     * Each word becomes a case-insensitive Unicode regex of its quoted code points, for example
     * "bad" matches "B.a d". There are no word boundaries, so a rule also hits inside longer
     * words. Null or blank entries are skipped.
     */
    private List<BadWordRule> compileBadWords(List<String> words) {
        List<BadWordRule> compiled = new ArrayList<>();
        for (String word : words) {
            if (word == null || word.isBlank()) continue;
            StringBuilder regex = new StringBuilder("(?iu)");
            int[] codePoints = word.codePoints().toArray();
            for (int i = 0; i < codePoints.length; i++) {
                // tolerate dots and whitespace inserted between letters
                if (i > 0) regex.append("[.\\s]*");
                regex.append(Pattern.quote(new String(Character.toChars(codePoints[i]))));
            }
            compiled.add(new BadWordRule(word, Pattern.compile(regex.toString())));
        }
        return compiled;
    }

    /**
     * A word counts as found in either the raw text or its leet-normalized form. Both are masked in
     * the raw text, since normalizing keeps every character at its place.
     */
    private FilterResult applyFilter(String message) {
        // Computed once from the unmasked input, only to decide whether a rule matched at all.
        String normalized = normalizeLeetSpeak(message);
        boolean matched = false;
        for (BadWordRule badWord : badWords) {
            boolean foundInOriginal = badWord.pattern().matcher(message).find();
            boolean foundInNormalized = badWord.pattern().matcher(normalized).find();
            if (!foundInOriginal && !foundInNormalized) {
                continue;
            }

            matched = true;
            // With the block action no text is changed, but the loop continues, and any match
            // makes the result blocked.
            if ("block".equals(filterAction)) {
                continue;
            }

            // "full" repeats the symbol once per char of the configured word, "custom" uses a
            // fixed text, and "partial" or any unknown mode keeps the first and last char, for
            // example "badword" becomes "b*****d".
            String replacement = switch (filterMode) {
                case "full" -> filterSymbol.repeat(Math.max(1, badWord.word().length()));
                case "custom" -> filterCustomReplacement;
                case "partial" -> partiallyMask(badWord.word());
                default -> partiallyMask(badWord.word());
            };

            // quoteReplacement keeps "$" or "\" in the replacement literal instead of being read
            // as group references.
            message = badWord.pattern().matcher(message).replaceAll(Matcher.quoteReplacement(replacement));
            // Raw hits are masked first. Then the masked text is re-normalized and the replacement
            // is spliced at the same indices, which catches forms like "b4d" for the rule "bad".
            // This works because normalization is one char for one char.
            Matcher leetMatcher = badWord.pattern().matcher(normalizeLeetSpeak(message));
            StringBuilder masked = new StringBuilder();
            int end = 0;
            while (leetMatcher.find()) {
                masked.append(message, end, leetMatcher.start()).append(replacement);
                end = leetMatcher.end();
            }
            message = masked.append(message, end, message.length()).toString();
        }
        return new FilterResult(matched && "block".equals(filterAction), message);
    }

    /**
     * Each replace swaps one char for one char, so length and positions never change. Null gives
     * "" rather than failing.
     */
    private String normalizeLeetSpeak(String input) {
        if (input == null) return "";
        return input
                .replace('0', 'o')
                .replace('3', 'e')
                .replace('1', 'i')
                .replace('@', 'a')
                .replace('$', 's')
                .replace('4', 'a')
                .replace('7', 't')
                .replace('5', 's');
    }

    /**
     * The allowed set is the union of the listed languages' characters plus every code point of
     * the allowed-symbols and allow-chars tokens. Unknown language codes are ignored.
     */
    private Set<Integer> resolveAllowedUnicode(FileConfiguration cfg) {
        Set<Integer> resolved = new HashSet<>();
        for (String token : readTokenValues(cfg, "unicode.languages")) {
            Language language = Language.fromCode(token);
            if (language != null) {
                language.addCodePointsTo(resolved);
            }
        }
        for (String token : readTokenValues(cfg, "unicode.allowed-symbols")) {
            token.codePoints().forEach(resolved::add);
        }
        for (String token : readTokenValues(cfg, "unicode.allow-chars")) {
            token.codePoints().forEach(resolved::add);
        }
        return resolved;
    }

    /**
     * Accepts either a comma-separated string ("EN, RU" gives ["EN", "RU"]) or a list, whose items
     * are trimmed and dropped when null or empty. Any other value is converted with String.valueOf
     * and split the same way.
     */
    private List<String> readTokenValues(FileConfiguration cfg, String path) {
        Object raw = cfg.get(path);
        if (raw == null) return List.of();
        if (raw instanceof String stringValue) {
            if (stringValue.isBlank()) return List.of();
            return List.of(stringValue.split("\\s*,\\s*"));
        }
        if (raw instanceof Iterable<?> iterable) {
            List<String> values = new ArrayList<>();
            for (Object item : iterable) {
                if (item == null) continue;
                String token = String.valueOf(item).trim();
                if (!token.isEmpty()) {
                    values.add(token);
                }
            }
            return values;
        }
        String fallback = String.valueOf(raw).trim();
        return fallback.isEmpty() ? List.of() : List.of(fallback.split("\\s*,\\s*"));
    }

    /**
     * Steps by code point so a surrogate pair is read as one character. ASCII, whitespace and
     * digits always pass, and the first other code point outside the allowed set is returned. A
     * blank message gives null.
     */
    private Integer findBlockedCodePoint(String message) {
        if (message == null || message.isBlank()) return null;
        for (int index = 0, length = message.length(); index < length;) {
            int codePoint = message.codePointAt(index);
            if (codePoint > 0x7F && !Character.isWhitespace(codePoint) && !Character.isDigit(codePoint) && !allowedUnicodeCodePoints.contains(codePoint)) {
                return codePoint;
            }
            index += Character.charCount(codePoint);
        }
        return null;
    }

    /**
     * Built from the configured word, not the matched text, so its length follows the rule. Words
     * of 1 or 2 chars are fully masked, for example "ab" becomes "**".
     */
    private String partiallyMask(String word) {
        if (word.length() <= 2) return filterSymbol.repeat(Math.max(1, word.length()));
        return word.charAt(0) + filterSymbol.repeat(word.length() - 2) + word.charAt(word.length() - 1);
    }

    /**
     * Strips colors, lowercases, collapses whitespace runs to one space, removes punctuation, and
     * trims. For example, "Hello,  World!!" gives "hello world".
     */
    private String normalizeForComparison(String message) {
        if (message == null) return "";
        return ColorUtil.strip(message).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").replaceAll("[\\p{Punct}\\p{IsPunctuation}]+", "").trim();
    }

    // Levenshtein distance expressed as a similarity percentage (0-100)
    private int similarity(String left, String right) {
        if (left == null || right == null) return 0;
        if (left.isEmpty() && right.isEmpty()) return 100;
        if (left.isEmpty() || right.isEmpty()) return 0;

        // Two rolling rows of the edit-distance table: "previous" holds row i-1 and "current"
        // holds row i, copied back after each row.
        int[] previous = new int[right.length() + 1];
        int[] current = new int[right.length() + 1];
        for (int i = 0; i <= right.length(); i++) previous[i] = i;
        for (int i = 1; i <= left.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= right.length(); j++) {
                current[j] = left.charAt(i - 1) == right.charAt(j - 1) ? previous[j - 1] : 1 + Math.min(previous[j - 1], Math.min(previous[j], current[j - 1]));
            }
            System.arraycopy(current, 0, previous, 0, current.length);
        }
        int distance = previous[right.length()];
        // Distance is scaled by the longer length: "hello" against "hallo" is distance 1 over 5,
        // giving 80.
        return (int) Math.round((1.0 - (double) distance / Math.max(left.length(), right.length())) * 100.0);
    }

    /**
     * Each language maps a code and optional aliases (EN also accepts "UK" and "ENG", UA accepts
     * "UKR") to the characters it allows. Constants with null characters override addCodePointsTo
     * with fixed code point ranges instead.
     */
    private enum Language {
        EN("EN", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", "UK", "ENG"),
        RU("RU", "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя"),
        UA("UA", "АБВГҐДЕЄЖЗИІЇЙКЛМНОПРСТУФХЦЧШЩЬЮЯабвгґдеєжзиіїйклмнопрстуфхцчшщьюя", "UKR"),
        DE("DE", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÄäÖöÜüẞß"),
        FR("FR", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÀàÂâÆæÇçÉéÈèÊêËëÎîÏïÔôŒœÙùÛûÜüŸÿ"),
        ES("ES", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÁáÉéÍíÓóÚúÜüÑñ¿¡"),
        PT("PT", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÁáÀàÂâÃãÇçÉéÊêÍíÓóÔôÕõÚú"),
        IT("IT", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÀàÈèÉéÌìÍíÒòÓóÙù"),
        PL("PL", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzĄąĆćĘęŁłŃńÓóŚśŹźŻż"),
        TR("TR", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÇçĞğİıÖöŞşÜü"),
        ZH("ZH", null) {
            @Override
            public void addCodePointsTo(Set<Integer> target) {
                for (int cp = 0x4E00; cp <= 0x9FFF; cp++) target.add(cp);
                for (int cp = 0x3400; cp <= 0x4DBF; cp++) target.add(cp);
            }
        },
        JA("JA", null) {
            @Override
            public void addCodePointsTo(Set<Integer> target) {
                for (int cp = 0x3040; cp <= 0x309F; cp++) target.add(cp);
                for (int cp = 0x30A0; cp <= 0x30FF; cp++) target.add(cp);
                // JA adds ZH's ranges on top of its own.
                ZH.addCodePointsTo(target);
            }
        },
        KO("KO", null) {
            @Override
            public void addCodePointsTo(Set<Integer> target) {
                for (int cp = 0xAC00; cp <= 0xD7AF; cp++) target.add(cp);
                for (int cp = 0x1100; cp <= 0x11FF; cp++) target.add(cp);
                for (int cp = 0x3130; cp <= 0x318F; cp++) target.add(cp);
            }
        };

        private final String code;
        private final String characters;
        private final Set<String> aliases;

        Language(String code, String characters, String... aliases) {
            this.code = code;
            this.characters = characters;
            this.aliases = Set.of(aliases);
        }

        /**
         * Adds each code point of the character string. Constants without a string add nothing
         * here unless they override this method.
         */
        public void addCodePointsTo(Set<Integer> target) {
            if (characters == null) return;
            characters.codePoints().forEach(target::add);
        }

        /**
         * Input is trimmed and uppercased before matching a code or alias, so " eng " resolves to
         * EN. Null, blank or unknown input gives null.
         */
        public static Language fromCode(String code) {
            if (code == null || code.isBlank()) return null;
            String normalized = code.trim().toUpperCase(Locale.ROOT);
            for (Language language : values()) {
                if (language.code.equals(normalized) || language.aliases.contains(normalized)) {
                    return language;
                }
            }
            return null;
        }
    }

    /**
     * Runs only the word filter, with no permission checks and no filterEnabled check. Null
     * returns "", no rules return the text unchanged, and a blocked result returns "".
     */
    public String filterBadWordsOnly(String message) {
        if (message == null || message.isBlank() || badWords.isEmpty()) return message == null ? "" : message;
        FilterResult result = applyFilter(message);
        return result.blocked() ? "" : result.message();
    }
}
