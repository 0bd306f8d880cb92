package me.s0nd3r.sechat.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.s0nd3r.sechat.SeChatPlugin;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Turns a formatted line holding InteractiveTextMarkers spans and ||hidden|| text into components.
 * The message span copies its text on click, the player span becomes the profile component, and
 * hidden text is masked with the text itself on hover. The legacy codes in effect are carried from
 * one part to the next, so each part keeps the colour the plain line would show.
 */
public class InteractiveMessageRenderer {

    // Same pattern as the hologram's hidden text: ||text||
    private static final Pattern HIDDEN_PATTERN = Pattern.compile("\\|\\|([^|]+)\\|\\|");
    private static final Pattern CODE_PATTERN = Pattern.compile("(?i)\u00a7x(\u00a7[0-9a-f]){6}|\u00a7[0-9a-fk-or]");

    private final SeChatPlugin plugin;
    private final PlayerProfileFormatter profileFormatter;

    public InteractiveMessageRenderer(SeChatPlugin plugin) {
        this.plugin = plugin;
        this.profileFormatter = new PlayerProfileFormatter(plugin);
    }

    public boolean requiresComponents(String text) {
        return text != null && (InteractiveTextMarkers.containsMarkers(text) || HIDDEN_PATTERN.matcher(text).find());
    }

    /**
     * player is the one whose profile the player span shows. A span without its closing marker
     * runs to the end of the text.
     */
    public BaseComponent[] render(Player player, String text, String copySource) {
        List<BaseComponent> components = new ArrayList<>();
        ClickEvent copyClick = new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD,
                ColorUtil.strip(InteractiveTextMarkers.stripMarkers(copySource)));
        HoverEvent copyHover = hover(plugin.getMessages().raw(player, "chat.copy-hover", "&7Click to copy"));
        String style = "";
        int index = 0;
        while (index < text.length()) {
            int start = nextSpanStart(text, index);
            style = appendText(components, style, InteractiveTextMarkers.stripMarkers(text.substring(index, start)), null, null);
            if (start == text.length()) break;

            boolean messageSpan = text.charAt(start) == InteractiveTextMarkers.MESSAGE_START;
            int end = text.indexOf(messageSpan ? InteractiveTextMarkers.MESSAGE_END : InteractiveTextMarkers.PLAYER_END, start + 1);
            if (end < 0) end = text.length();
            String span = InteractiveTextMarkers.stripMarkers(text.substring(start + 1, end));
            if (messageSpan) {
                style = appendText(components, style, span, copyClick, copyHover);
            } else if (profileFormatter.isEnabled()) {
                components.add(profileFormatter.createComponent(player, template(style), span));
                style = advance(style, span);
            } else {
                style = appendText(components, style, span, null, null);
            }
            index = end + 1;
        }
        return components.toArray(new BaseComponent[0]);
    }

    private int nextSpanStart(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == InteractiveTextMarkers.MESSAGE_START || c == InteractiveTextMarkers.PLAYER_START) return i;
        }
        return text.length();
    }

    /**
     * Adds the text with each ||hidden|| part masked as the hologram masks it. Returns the legacy
     * codes in effect after the text, hidden parts included.
     */
    private String appendText(List<BaseComponent> components, String style, String text, ClickEvent click, HoverEvent hover) {
        FileConfiguration cfg = plugin.getConfigManager().main();
        Matcher matcher = HIDDEN_PATTERN.matcher(text);
        int last = 0;
        while (matcher.find()) {
            style = appendLegacy(components, style, text.substring(last, matcher.start()), click, hover);
            String mask = cfg.getString("hidden-text.symbol", "\u2588").repeat(Math.max(1, cfg.getInt("hidden-text.length", 7)));
            appendLegacy(components, style, mask, click, hover(matcher.group(1)));
            style = advance(style, matcher.group(1));
            last = matcher.end();
        }
        return appendLegacy(components, style, text.substring(last), click, hover);
    }

    private String appendLegacy(List<BaseComponent> components, String style, String text, ClickEvent click, HoverEvent hover) {
        if (text.isEmpty()) return style;
        for (BaseComponent component : LegacyComponents.fromLegacy(style + text)) {
            // Codes with no text after them leave an empty part, which shows nothing.
            if (component instanceof TextComponent part && part.getText().isEmpty()) continue;
            if (click != null) component.setClickEvent(click);
            if (hover != null) component.setHoverEvent(hover);
            components.add(component);
        }
        return advance(style, text);
    }

    /**
     * A colour code replaces the codes in effect, a format code adds to them and a reset clears
     * them, as in the client.
     */
    private String advance(String style, String text) {
        Matcher matcher = CODE_PATTERN.matcher(text);
        while (matcher.find()) {
            char code = Character.toLowerCase(matcher.group().charAt(1));
            if (code == 'r') {
                style = "";
            } else if (code == 'x' || Character.digit(code, 16) >= 0) {
                style = matcher.group().toLowerCase(Locale.ROOT);
            } else {
                style += matcher.group().toLowerCase(Locale.ROOT);
            }
        }
        return style;
    }

    /**
     * The last component of the codes alone carries their formatting.
     */
    private TextComponent template(String style) {
        BaseComponent[] parts = LegacyComponents.fromLegacy(style);
        return (TextComponent) parts[parts.length - 1];
    }

    private HoverEvent hover(String legacyText) {
        return new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(LegacyComponents.fromLegacy(legacyText)));
    }
}
