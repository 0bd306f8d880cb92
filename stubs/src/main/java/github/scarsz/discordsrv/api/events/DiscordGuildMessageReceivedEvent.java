// Stand-in for DiscordSRV's API: a message posted in a guild text channel.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

public class DiscordGuildMessageReceivedEvent {

    private final TextChannel channel;
    private final User author;
    private final Member member;
    private final Message message;

    public DiscordGuildMessageReceivedEvent(TextChannel channel, User author, Member member, Message message) {
        this.channel = channel;
        this.author = author;
        this.member = member;
        this.message = message;
    }

    public TextChannel getChannel() {
        return channel;
    }

    public User getAuthor() {
        return author;
    }

    public Member getMember() {
        return member;
    }

    public Message getMessage() {
        return message;
    }
}
