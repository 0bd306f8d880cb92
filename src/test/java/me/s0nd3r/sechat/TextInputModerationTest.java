/*
 * Checks that sign lines, book titles and pages, and anvil renames pass through the plug-in's
 * moderation, reading the host's "> " report lines and what Alice is told.
 */
package me.s0nd3r.sechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextInputModerationTest {

    @Test
    void signsBooksAndAnvilsAreModerated(@TempDir Path run) throws Exception {
        TestServer s = TestServer.start(run);
        s.lines("join Alice", "sign Alice hello|idiot|x|y", "sign Alice hi|www.google.com||",
                "book Alice title=Hi page one|stupid page", "book Alice title=www.x.com page",
                "anvil Alice rename idiot sword", "anvil Alice rename www.google.com", "anvil Alice take",
                // A close forgets the block; a plain rename after it can be taken.
                "anvil Alice close", "anvil Alice take", "anvil Alice rename plain", "anvil Alice take");
        // Insults are masked, keeping the first and last letters, so idiot becomes i***t; a link
        // stops the sign being placed, the book being saved or the anvil result being offered, and
        // a take after it then fails.
        assertEquals(List.of("> sign by Alice: hello | i***t | x | y", "> sign by Alice: not placed",
                "> book by Alice: title Hi, pages page one | s****d page", "> book by Alice: not saved",
                "> anvil result for Alice: i***t sword", "> anvil result for Alice: none",
                "> Alice could not take the result", "> Alice found no result",
                "> anvil result for Alice: plain", "> Alice took plain"),
                s.output.stream().filter(l -> l.startsWith("> ")).toList());
        String why = "[SeChat] Links and IPs are not allowed.";
        // Only the three links, one each in the sign, the book and the anvil, send Alice a notice;
        // masking is silent.
        assertEquals(List.of(why, why, why), s.seen("Alice"));
        s.close();
    }
}
