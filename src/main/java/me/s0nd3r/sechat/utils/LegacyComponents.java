package me.s0nd3r.sechat.utils;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public final class LegacyComponents {

    private LegacyComponents() {
    }

    /**
     * Turns section-sign coloured text into components. Null gives an empty array.
     */
    public static BaseComponent[] fromLegacy(String text) {
        if (text == null) return new BaseComponent[0];
        return TextComponent.fromLegacyText(text);
    }
}
