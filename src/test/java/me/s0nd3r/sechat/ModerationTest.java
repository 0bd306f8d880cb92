/*
 * Tests the moderation chain: newcomer wait, Unicode, links and IPs, word filter, caps and
 * anti-spam cooldown, each with its own bypass permission. It also covers the staff view of
 * blocked lines, similarity-based repeat detection and the filter modes. A last test shows private
 * messages filtered by the same checks but not held by the spam and newcomer rules. Each refusal
 * is sent to the sender.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {

    @Test
    void chatChecksBypassesAndStaffView(@TempDir Path run) throws Exception {
        // An hour-long anti-spam cooldown, so after one delivered line anyone without the spam
        // bypass is refused until the hour passes.
        TestServer s = TestServer.start(run, "config.yml", ChatChannelsTest.PLAIN, "moderation.yml", "anti-spam: {cooldown: 3600}\n");
        s.lines("join Alice", "join Bob", "join Carl", "join Op", "op Op", "perm Alice sechat.bypass.cooldown true",
                "perm Carl sechat.bypass true", "perm Alice sechat.blocked.view true");
        // Bob gets every single-check bypass one at a time, unlike Carl's single umbrella
        // permission.
        for (String check : "spam newbie unicode links filter caps cooldown".split(" ")) {
            s.lines("perm Bob sechat.bypass." + check + " true");
        }
        TestServer.settle(); // the join time is recorded off the main thread
        // "hello" waits on the newcomer rule. Once that rule is bypassed, é trips the Unicode
        // check and the host and IP lines trip the link check. The caps line is lowered and
        // filtered. "again" then falls inside the hour started by that delivered line.
        s.lines("chat Alice hello", "perm Alice sechat.bypass.newbie true", "chat Alice h\u00E9llo",
                "chat Alice see www.example.com", "chat Alice at 1.2.3.4", "chat Alice HELLO THERE IDIOT", "chat Alice again");
        assertEquals(List.of("Chat will be available in N sec.", "Unicode symbols are forbidden.", "Links and IPs are not allowed.",
                "Links and IPs are not allowed.", "[L] Alice: hello there i***t", "Please wait N sec."),
                s.seen("Alice").stream().map(t -> t.replace("[SeChat] ", "").replaceAll("\\d+ sec", "N sec")).toList());
        // Staff (not the sender, though she may view blocked lines) see each blocked message with its reason.
        List<String> blocked = s.seen("Op").stream().filter(t -> t.contains("[Blocked]")).map(t -> t.replaceAll("^_|\\[SeChat] ", "")).toList();
        // Five blocked lines: hello, héllo, the host, the IP and again; the delivered caps line is
        // not among them.
        assertEquals(5, blocked.size());
        assertEquals("[Blocked] Alice: hello (Chat will be available in N sec.)", blocked.getFirst().replaceAll("\\d+ sec", "N sec"));
        assertFalse(s.screen("Bob").contains("[Blocked]"));

        // Each bypass lets its check pass: Bob has them one by one, Carl only sechat.bypass.
        String bad = "H\u00C9LLO WWW.EXAMPLE.COM IDIOT 1.2.3.4";
        // Bob sends the same bad line three times and each goes through unchanged; Carl sends it
        // once on sechat.bypass alone.
        s.lines("chat Bob " + bad, "chat Bob " + bad, "chat Bob " + bad, "chat Carl " + bad);
        List<String> op = s.seen("Op");
        // The last four lines Op received are Bob's three followed by Carl's one.
        assertEquals(Collections.nCopies(3, "[L] Bob: " + bad), op.subList(op.size() - 4, op.size() - 1));
        assertEquals("[L] Carl: " + bad, op.getLast());
        s.close();
    }

    @Test
    void privateMessagesAreFilteredWithoutSpamAndNewPlayerRules(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run);
        s.lines("join Alice", "join Bob", "perm Alice sechat.bypass.cooldown true");
        TestServer.settle(); // the join time is recorded off the main thread
        // Alice may not chat yet, yet her two quick PMs go through, filtered.
        s.lines("chat Alice hi", "cmd Alice /msg Bob see www.example.com", "cmd Alice /msg Bob you idiot", "cmd Alice /msg Bob you idiot");
        assertEquals(List.of("[SeChat] Chat will be available in N sec.", "[SeChat] Links and IPs are not allowed."),
                s.seen("Alice").subList(0, 2).stream().map(t -> t.replaceAll("\\d+ sec", "N sec")).toList());
        // The filtered PM as Bob receives it, with its copy hover and click.
        String got = "[Alice -> PM] «you i***t»{hover: Click to copy}{click COPY_TO_CLIPBOARD: you i***t}";
        // Lines starting "(sound" are notification sounds and are left out of the comparison.
        assertEquals(List.of(got, got), s.seen("Bob").stream().filter(t -> !t.startsWith("(sound")).toList());
        s.close();
    }

    @Test
    void repeatedMessagesCountSimilarOnesAndResetOnOthers(@TempDir Path run) throws Exception {
        // Sets the similarity threshold to 80 percent.
        TestServer s = TestServer.start(run, "config.yml", ChatChannelsTest.PLAIN,
                "moderation.yml", ChatChannelsTest.NO_MOD + "same-messages: {same-percents: 80}\n");
        // Per the expected list, "hallo", one letter off from "hello", passes as a first similar
        // repeat, and the second "hallo" is refused. "world" then resets the count, so one repeat
        // of it passes.
        s.lines("join Alice", "perm Alice sechat.bypass.cooldown true", "chat Alice hello", "chat Alice hallo", "chat Alice hallo",
                "chat Alice world", "chat Alice world");
        assertEquals(List.of("[L] Alice: hello", "[L] Alice: hallo", "[SeChat] Please do not repeat the same messages.",
                "[L] Alice: world", "[L] Alice: world"), s.seen("Alice"));
        s.close();
    }

    @Test
    void filterModesAndBlockAction(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run, "config.yml", ChatChannelsTest.PLAIN);
        s.lines("join Alice", "perm Alice sechat.bypass.cooldown true");
        // Each mode is written, reloaded and tried once on the same line.
        for (String mode : List.of("full, symbol: '#'", "custom, custom-replacement: '[x]'", "partial, action: block")) {
            Files.writeString(s.dataFolder.resolve("moderation.yml"), ChatChannelsTest.NO_MOD + "filter: {mode: " + mode + "}\n");
            s.lines("console sechat reload", "chat Alice you idiot");
        }
        // A sentence is no link; leet, other-case Cyrillic and '$' words are masked.
        Files.writeString(s.dataFolder.resolve("moderation.yml"), ChatChannelsTest.NO_MOD + "filter: {bad-words: [idiot, дурак, '$hit']}\n");
        s.lines("console sechat reload", "chat Alice Done. You 1d10t, ДУРАК $hit");
        // Full mode masks all five letters with '#', and custom swaps in its text. With block, the
        // message is refused. In the default mode, the first and last letters shown come from the
        // listed word, so 1d10t and ДУРАК give i***t and д***к.
        assertEquals(List.of("[L] Alice: you #####", "[L] Alice: you [x]", "[SeChat] Your message contains forbidden words.",
                "[L] Alice: Done. You i***t, д***к $**t"), s.seen("Alice"));
        s.close();
    }
}
