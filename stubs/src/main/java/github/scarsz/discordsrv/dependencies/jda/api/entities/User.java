// Stand-in for the JDA API bundled with DiscordSRV: a Discord account.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class User {

    private final String name;
    private final boolean bot;

    public User(String name, boolean bot) {
        this.name = name;
        this.bot = bot;
    }

    public String getName() {
        return name;
    }

    public boolean isBot() {
        return bot;
    }
}
