// Stand-in for the JDA API bundled with DiscordSRV: a Discord message's text as displayed.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class Message {

    private final String contentDisplay;

    public Message(String contentDisplay) {
        this.contentDisplay = contentDisplay;
    }

    public String getContentDisplay() {
        return contentDisplay;
    }
}
