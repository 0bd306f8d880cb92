// Stand-in for the JDA API bundled with DiscordSRV: a pending message send, done on queue().
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

public class MessageAction {

    private final Runnable send;

    public MessageAction(Runnable send) {
        this.send = send;
    }

    public void queue() {
        send.run();
    }
}
