// Stand-in for the JDA API bundled with DiscordSRV: a text channel that posts through DiscordUtil.output.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;
import github.scarsz.discordsrv.util.DiscordUtil;

public class TextChannel {

    private final String id;

    public TextChannel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Nothing is posted until the returned action is queued. */
    public MessageAction sendMessage(CharSequence text) {
        String content = String.valueOf(text);
        return new MessageAction(() -> DiscordUtil.output.accept("[discord #" + id + "] " + content));
    }
}
