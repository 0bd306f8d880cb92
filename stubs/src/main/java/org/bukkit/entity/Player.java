// Stand-in for the Bukkit API: an online player. What the player is shown is kept in
// getReceived() and printed as "[Name] text"; colour codes print with '&'.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandSendEvent;

import standin.ComponentText;

/**
 * A concrete class where Bukkit's Player is an interface; health, food, experience, ping and game
 * mode return fixed values and track no state.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();
    private volatile boolean online = true;
    private volatile boolean op;
    private List<String> sentCommands = List.of();

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            show(ComponentText.describe(components));
        }
    }

    /** The id is derived from the name, so a player who joins again keeps it. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    private void show(String text) {
        received.add(text);
        Bukkit.getServer().print("[" + name + "] " + text.replace('\u00A7', '&'));
    }

    public List<String> getReceived() {
        return received;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // Always the login name; no display name can be set.
        return name;
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    public Spigot spigot() {
        return spigot;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A null value drops the player's own setting, so the plugin.yml default applies again. */
    public void setPermission(String permission, Boolean value) {
        if (value == null) {
            permissions.remove(permission.toLowerCase(Locale.ROOT));
        } else {
            permissions.put(permission.toLowerCase(Locale.ROOT), value);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean own = permissions.get(permission.toLowerCase(Locale.ROOT));
        return own != null ? own : Bukkit.getServer().permissionDefault(permission, op);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public long getFirstPlayed() {
        return Bukkit.getServer().getFirstPlayed(getUniqueId());
    }

    @Override
    public long getLastPlayed() {
        return System.currentTimeMillis();
    }

    /** Riders are put off first and stay where the player was, as on a server. */
    public void teleport(Location target) {
        for (Entity entity : getWorld().getEntities()) {
            if (entity.getVehicle() == this) {
                entity.leaveVehicle();
            }
        }
        leaveVehicle();
        location = target.clone();
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // No sound plays; a text line is recorded and printed instead.
        show("(sound " + sound.name() + " " + volume + " " + pitch + ")");
    }

    /** Sends the command roots this player may see, after the listeners had their say. */
    public void updateCommands() {
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(this,
                new ArrayList<>(Bukkit.getServer().getCommandMap().getLabels()));
        Bukkit.getPluginManager().callEvent(event);
        sentCommands = List.copyOf(event.getCommands());
    }

    public List<String> getSentCommands() {
        return sentCommands;
    }

    public double getHealth() {
        return 20.0;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? new AttributeInstance(20.0) : null;
    }

    public int getFoodLevel() {
        return 20;
    }

    public int getLevel() {
        return 0;
    }

    public float getExp() {
        return 0.0f;
    }

    public int getTotalExperience() {
        return 0;
    }

    public int getPing() {
        return 0;
    }

    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }
}
