package me.s0nd3r.sechat.utils;

import java.util.Locale;

import net.md_5.bungee.api.chat.ClickEvent;

public final class ClickActionUtil {

    private ClickActionUtil() {
    }

    /**
     * The action name is trimmed and matched with case ignored. A blank or unknown name uses the
     * fallback, and a null fallback then gives no event (null).
     */
    public static ClickEvent createClickEvent(String action, String value, ClickEvent.Action fallbackAction) {
        ClickEvent.Action resolved = fallbackAction;
        if (action != null && !action.isBlank()) {
            try {
                resolved = ClickEvent.Action.valueOf(action.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return resolved == null ? null : new ClickEvent(resolved, value);
    }
}
