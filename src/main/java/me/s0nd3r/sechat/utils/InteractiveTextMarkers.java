package me.s0nd3r.sechat.utils;

/**
 * Invisible private-use characters that mark the message span and the player span inside a
 * formatted line. Colour translation and placeholders leave them alone; InteractiveMessageRenderer
 * turns them into components, and plain-text paths strip them.
 */
public final class InteractiveTextMarkers {

    static final char MESSAGE_START = '\uE000';
    static final char MESSAGE_END = '\uE001';
    static final char PLAYER_START = '\uE002';
    static final char PLAYER_END = '\uE003';

    private InteractiveTextMarkers() {
    }

    public static String wrapMessage(String text) {
        return MESSAGE_START + (text == null ? "" : text) + MESSAGE_END;
    }

    public static String wrapPlayer(String text) {
        return PLAYER_START + (text == null ? "" : text) + PLAYER_END;
    }

    public static String stripMarkers(String text) {
        if (text == null) return "";
        return text.replaceAll("[\uE000-\uE003]", "");
    }

    static boolean containsMarkers(String text) {
        return text != null && text.chars().anyMatch(c -> c >= MESSAGE_START && c <= PLAYER_END);
    }
}
