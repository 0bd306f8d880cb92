/*
 * Handles per-player lifecycle and world setup. On join it records the player, loads their
 * moderation and private message state asynchronously and refreshes their command list on a later
 * tick. On quit it clears the per-player state held by each manager, and each newly loaded world
 * gets the plugin's advancement announcement rule.
 */
package me.s0nd3r.sechat.listeners;

import java.util.UUID;

import me.s0nd3r.sechat.SeChatPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;

public class JoinLeaveListener implements Listener {

    private final SeChatPlugin plugin;

    public JoinLeaveListener(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        String playerName = player.getName();
        // Saving the join record starts on the event thread, before the async work below is
        // scheduled.
        plugin.getDatabaseManager().savePlayerJoin(playerId, playerName);
        // Moderation registration and private message data loading run off the main thread.
        plugin.runAsync(() -> {
            plugin.getModerationManager().registerJoin(playerId);
            plugin.getPrivateMessageManager().loadPlayerData(playerId);
        });
        // Resending the command tree on a later tick fires PlayerCommandSendEvent, which lets the
        // command filter apply to the joining player.
        plugin.getServer().getScheduler().runTask(plugin, player::updateCommands);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Each manager drops its state for the leaving player.
        plugin.getModerationManager().cleanup(playerId);
        plugin.getPrivateMessageManager().cleanup(playerId);
        plugin.getCommandControlManager().cleanup(playerId);
        plugin.getChannelManager().clearPlayerState(playerId);
        plugin.getSpyManager().cleanup(playerId);
        plugin.getChatHologramManager().cleanup(playerId);
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        plugin.applyAdvancementAnnouncementRule(event.getWorld());
    }
}
