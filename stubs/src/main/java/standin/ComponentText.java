// Part of the stand-in host: shows chat components as text, with hover and click written out:
// «text»{hover: ...}{click ACTION: value}.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

public final class ComponentText {
    private ComponentText() {
    }

    public static String describe(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        for (BaseComponent component : components) {
            out.append(describe(component));
        }
        return out.toString();
    }

    private static String describe(BaseComponent component) {
        BaseComponent own = component.duplicate();
        own.setExtra(new ArrayList<>());
        String text = own.toLegacyText() + (component.getExtra() == null ? ""
                : describe(component.getExtra().toArray(new BaseComponent[0])));
        HoverEvent hover = component.getHoverEvent();
        if (hover == null && component.getClickEvent() == null) {
            return text;
        }
        StringBuilder out = new StringBuilder("\u00AB").append(text).append("\u00BB");
        if (hover != null) {
            List<String> lines = new ArrayList<>();
            for (Content content : hover.getContents()) {
                // Only text hover content is shown; item or entity hover contents are left out,
                // though a client shows them.
                if (content instanceof Text hoverText) {
                    Object value = hoverText.getValue();
                    lines.add(value instanceof BaseComponent[] parts ? BaseComponent.toLegacyText(parts) : String.valueOf(value));
                }
            }
            // Line breaks become " / " so the hover fits on one printed line, where a client shows
            // separate lines.
            out.append("{hover: ").append(String.join("", lines).replace("\n", " / ")).append('}');
        }
        if (component.getClickEvent() != null) {
            out.append("{click ").append(component.getClickEvent().getAction()).append(": ")
                    .append(component.getClickEvent().getValue()).append('}');
        }
        return out.toString();
    }
}
