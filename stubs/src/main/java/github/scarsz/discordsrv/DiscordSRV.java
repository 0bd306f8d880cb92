// Stand-in for DiscordSRV's API: the entry point that holds the API manager.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.api.ApiManager;

public final class DiscordSRV {

    public static final ApiManager api = new ApiManager();

    private DiscordSRV() {
    }
}
