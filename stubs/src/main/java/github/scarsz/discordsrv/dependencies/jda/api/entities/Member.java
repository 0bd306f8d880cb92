// Stand-in for the JDA API bundled with DiscordSRV: a user within a guild, with the name shown there.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class Member {

    private final String effectiveName;

    public Member(String effectiveName) {
        this.effectiveName = effectiveName;
    }

    public String getEffectiveName() {
        return effectiveName;
    }
}
