// Stand-in for the Bukkit API: the server's state held in memory (players, worlds, commands,
// plug-ins, services, scheduler). The console host in package standin drives it.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Thread mainThread = Thread.currentThread();
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Long> firstPlayed = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console;
    /** Permission name (lower case) to its plugin.yml default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    /** output receives every line a player, the console or the log is shown. */
    public Server(File pluginsFolder, Consumer<String> output) {
        this.pluginsFolder = pluginsFolder;
        this.output = output;
        this.console = new ConsoleCommandSender(this);
    }

    public void print(String line) {
        output.accept(line);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public void addPlayer(Player player) {
        players.add(player);
        firstPlayed.putIfAbsent(player.getUniqueId(), System.currentTimeMillis());
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public long getFirstPlayed(UUID id) {
        return firstPlayed.getOrDefault(id, 0L);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** An exact name, else the one online name that starts with the text (the shortest if several). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return players.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .min((a, b) -> a.getName().length() - b.getName().length()).orElse(null);
    }

    /** An exact name alone, else every name that contains the text. */
    public List<Player> matchPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return new ArrayList<>(List.of(exact));
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return new ArrayList<>(players.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).contains(lower)).toList());
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        // World names must match exactly here, while a Bukkit server looks a world up by name
        // ignoring case.
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public void addWorld(World world) {
        worlds.add(world);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public File getUpdateFolderFile() {
        return new File(pluginsFolder, "update");
    }

    public void setPermissionDefault(String permission, String value) {
        permissionDefaults.put(permission.toLowerCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
    }

    /** A permission that no plugin.yml names is granted to operators only, as on a real server. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not op here; Bukkit also reads forms such as notoperator
            // and !admin, which this stub treats as op.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    public int broadcastMessage(String message) {
        for (Player player : players) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size();
    }
}
