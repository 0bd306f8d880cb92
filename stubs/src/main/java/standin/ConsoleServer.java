// The stand-in host: a plain console server. It loads plug-in jars as a server does, feeds them
// events from typed lines (one action a line, each line one tick) and prints what every player,
// the console and Discord receive. It does the host's part and nothing more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;
import net.milkbowl.vault.chat.Chat;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer {
    private static final String HELP = String.join("\n",
            "join <name> | quit <name> | op <name> [true|false] | perm <name> <permission> <true|false|unset>",
            "chat <name> <text> | cmd <name> /<command line> | console <command line> | tab <name> /<buffer>",
            "commands <name> | tp <name> <world> [x y z] | die <name> | respawn <name> | world <name>",
            "sign <name> <line1|line2|line3|line4> | book <name> [title=<word>] <page1|page2>",
            "anvil <name> rename <text> | anvil <name> take | anvil <name> close | entities",
            "prefix <name> <text> | suffix <name> <text> | discord <channel-id> <user> <text> | tick <n> | stop");

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, String> prefixes = new ConcurrentHashMap<>();
    private final Map<String, String> suffixes = new ConcurrentHashMap<>();
    private final Map<Player, InventoryView> anvils = new ConcurrentHashMap<>();
    private final Map<Player, ItemStack> anvilResults = new ConcurrentHashMap<>();

    /** A server whose plug-ins live in runFolder/plugins; output gets every printed line. */
    public ConsoleServer(File runFolder, Consumer<String> output) {
        server = new Server(new File(runFolder, "plugins"), output);
        Bukkit.setServer(server);
        server.addWorld(new World("world"));
        server.addWorld(new World("world_nether"));
        server.getCommandMap().register("minecraft", new Command("tell", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                Player target = args.length < 2 ? null : server.getPlayerExact(args[0]);
                if (target == null) {
                    sender.sendMessage("No player was found");
                    return true;
                }
                String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                target.sendMessage("\u00A77\u00A7o" + sender.getName() + " whispers to you: " + text);
                sender.sendMessage("\u00A77\u00A7oYou whisper to " + target.getName() + ": " + text);
                return true;
            }
        });
        server.getServicesManager().register(Chat.class, new Chat() {
            @Override
            public String getPlayerPrefix(Player player) {
                return prefixes.getOrDefault(player.getName(), "");
            }

            @Override
            public String getPlayerSuffix(Player player) {
                return suffixes.getOrDefault(player.getName(), "");
            }
        });
        // These names are only marked enabled; no jar is loaded for them, whereas a server enables
        // a plug-in only after loading it.
        for (String name : List.of("Vault", "PlaceholderAPI", "DiscordSRV")) {
            server.getPluginManager().setEnabled(name, true);
        }
        DiscordUtil.output = server::print;
    }

    public Server getServer() {
        return server;
    }

    /** Loads a plug-in jar (or class folder) by its plugin.yml and enables it. */
    public JavaPlugin load(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, ConsoleServer.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(file + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = descriptor.openStream()) {
            description = new PluginDescriptionFile(new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        // Plug-ins load and enable in the order given, and depend and softdepend are not read,
        // unlike Bukkit, which orders plug-ins by them. No onLoad call comes first.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), file, loader);
        for (Map.Entry<?, ?> entry : description.getMap("permissions").entrySet()) {
            Object settings = entry.getValue();
            Object value = settings instanceof Map<?, ?> map ? map.get("default") : null;
            server.setPermissionDefault(String.valueOf(entry.getKey()), value == null ? "op" : String.valueOf(value));
        }
        for (Map.Entry<?, ?> entry : description.getMap("commands").entrySet()) {
            Map<?, ?> settings = entry.getValue() instanceof Map<?, ?> map ? map : Map.of();
            Object aliases = settings.get("aliases");
            List<String> aliasList = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
            Object usage = settings.get("usage");
            server.getCommandMap().register(description.getName(), new PluginCommand(String.valueOf(entry.getKey()),
                    aliasList, usage == null ? null : String.valueOf(usage), plugin));
        }
        plugin.onEnable();
        // The plug-in counts as enabled only once onEnable returns, so isPluginEnabled on its own
        // name is false during onEnable; Bukkit marks it enabled before calling onEnable.
        server.getPluginManager().setEnabled(description.getName(), true);
        plugins.add(plugin);
        return plugin;
    }

    public void stop() {
        // Plug-ins are disabled in load order, not in reverse as Bukkit does, and their listeners,
        // tasks and services stay registered after onDisable.
        for (JavaPlugin plugin : plugins) {
            server.getPluginManager().setEnabled(plugin.getName(), false);
            plugin.onDisable();
        }
        plugins.clear();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** Runs one typed line, then one tick. */
    public void line(String line) throws InterruptedException {
        // Only leading blanks go: a tab buffer may end in a space.
        String[] words = line.stripLeading().split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> {
                // Every join starts at the first world's spawn with a new Player, so nothing is
                // kept from an earlier visit, unlike a server.
                Player player = new Player(words[1], server.getWorlds().getFirst().getSpawnLocation());
                server.addPlayer(player);
                call(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = player(words[1]);
                call(new PlayerQuitEvent(player));
                player.setOnline(false);
                server.removePlayer(player);
            }
            case "op" -> player(words[1]).setOp(rest.isEmpty() || Boolean.parseBoolean(rest));
            case "perm" -> {
                String[] parts = rest.split(" ");
                player(words[1]).setPermission(parts[0], parts.length < 2 || "unset".equals(parts[1]) ? null : Boolean.parseBoolean(parts[1]));
            }
            case "chat" -> {
                Player player = player(words[1]);
                // Chat is fired on its own thread as on a server, but the thread is joined, so the
                // line waits for every chat handler. A server's main thread would go on.
                Thread chatThread = new Thread(() -> {
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest);
                    call(event);
                    if (!event.isCancelled()) {
                        // Always prints "<name> message". The event has no format or recipient
                        // set, unlike Bukkit's chat event, whose format and recipients decide what
                        // is sent and to whom.
                        server.broadcastMessage("<" + player.getName() + "> " + event.getMessage());
                    }
                }, "Chat Thread");
                chatThread.start();
                chatThread.join();
            }
            case "cmd" -> {
                Player player = player(words[1]);
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, rest.startsWith("/") ? rest : "/" + rest);
                call(event);
                if (!event.isCancelled() && !server.getCommandMap().dispatch(player, event.getMessage().substring(1))) {
                    player.sendMessage("Unknown command. Type \"/help\" for help.");
                }
            }
            case "console" -> {
                String command = line.trim().substring("console".length()).trim();
                if (!server.getCommandMap().dispatch(server.getConsoleSender(), command)) {
                    server.getConsoleSender().sendMessage("Unknown command. Type \"/help\" for help.");
                }
            }
            case "tab" -> tab(player(words[1]), rest);
            case "commands" -> {
                Player player = player(words[1]);
                player.updateCommands();
                server.print("> commands sent to " + player.getName() + ": " + String.join(", ", player.getSentCommands()));
            }
            case "tp" -> {
                Player player = player(words[1]);
                String[] parts = rest.split(" ");
                World target = server.getWorld(parts[0]);
                if (target == null) {
                    throw new IllegalArgumentException("no world " + parts[0]);
                }
                World from = player.getWorld();
                player.teleport(parts.length >= 4
                        ? new Location(target, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]))
                        : target.getSpawnLocation());
                if (from != target) {
                    call(new PlayerChangedWorldEvent(player));
                }
            }
            case "die" -> call(new PlayerDeathEvent(player(words[1])));
            case "respawn" -> {
                Player player = player(words[1]);
                // The player is moved before the event, and the event has no respawn location to
                // change, unlike Bukkit's, whose handlers can set where the player appears.
                player.teleport(player.getWorld().getSpawnLocation());
                call(new PlayerRespawnEvent(player));
            }
            case "world" -> {
                World world = server.getWorld(words[1]);
                if (world == null) {
                    world = new World(words[1]);
                    server.addWorld(world);
                    call(new WorldLoadEvent(world));
                }
                server.print("> world " + world.getName() + ": announceAdvancements="
                        + world.getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS));
            }
            case "sign" -> {
                // Missing lines become empty strings and any lines past the fourth are dropped,
                // since a sign holds four lines.
                String[] lines = Arrays.copyOf(rest.split("\\|", -1), 4);
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = lines[i] == null ? "" : lines[i];
                }
                SignChangeEvent event = new SignChangeEvent(player(words[1]), lines);
                call(event);
                server.print("> sign by " + words[1] + ": "
                        + (event.isCancelled() ? "not placed" : String.join(" | ", event.getLines())));
            }
            case "book" -> book(player(words[1]), rest);
            case "anvil" -> anvil(player(words[1]), rest);
            case "entities" -> {
                for (World world : server.getWorlds()) {
                    for (Entity entity : world.getEntities()) {
                        String text = entity instanceof TextDisplay display ? display.getText() : entity.getCustomName();
                        server.print("> " + entity.getType() + " in " + world.getName()
                                + (entity.getVehicle() instanceof Player rider ? " riding " + rider.getName() : "")
                                + ": " + String.valueOf(text).replace('\u00A7', '&'));
                    }
                }
            }
            case "prefix" -> prefixes.put(words[1], rest);
            case "suffix" -> suffixes.put(words[1], rest);
            case "discord" -> {
                String[] parts = rest.split(" ", 2);
                DiscordSRV.api.callEvent(new DiscordGuildMessageReceivedEvent(new TextChannel(words[1]),
                        new User(parts[0], false), new Member(parts[0]), new Message(parts.length > 1 ? parts[1] : "")));
            }
            case "tick" -> {
                // This loop runs n-1 ticks, and the tick that ends every line makes n in all, so
                // "tick 20" stands for one second of a server.
                for (int i = 1; i < Integer.parseInt(words[1]); i++) {
                    server.getScheduler().tick();
                }
            }
            case "help" -> server.print(HELP);
            default -> throw new IllegalArgumentException("unknown line, try help");
        }
        // Time moves by typed lines rather than by the clock while lines arrive, so a task a
        // handler schedules with runTask runs before the next line is read.
        server.getScheduler().tick();
    }

    /** A buffer without a space completes the command roots; otherwise the command's arguments. */
    private void tab(Player player, String buffer) {
        String typed = buffer.startsWith("/") ? buffer.substring(1) : buffer;
        String[] parts = typed.split(" ", -1);
        List<String> completions = new ArrayList<>();
        if (parts.length == 1) {
            // Every matching label is offered with no permission check, whereas Bukkit leaves out
            // root commands the sender may not use.
            for (String label : server.getCommandMap().getLabels()) {
                if (label.startsWith(parts[0].toLowerCase())) {
                    completions.add("/" + label);
                }
            }
        } else {
            Command command = server.getCommandMap().getCommand(parts[0]);
            if (command != null) {
                completions.addAll(command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
            }
        }
        TabCompleteEvent event = new TabCompleteEvent(player, buffer, completions);
        call(event);
        server.print("> completions for " + player.getName() + ": "
                + (event.isCancelled() ? "" : String.join(", ", event.getCompletions())));
    }

    private void book(Player player, String rest) {
        BookMeta meta = new BookMeta();
        String pages = rest;
        if (rest.startsWith("title=")) {
            String[] parts = rest.split(" ", 2);
            meta.setTitle(parts[0].substring("title=".length()));
            pages = parts.length > 1 ? parts[1] : "";
        }
        meta.setPages(List.of(pages.split("\\|", -1)));
        PlayerEditBookEvent event = new PlayerEditBookEvent(player, meta);
        call(event);
        BookMeta saved = event.getNewBookMeta();
        server.print("> book by " + player.getName() + ": " + (event.isCancelled() ? "not saved"
                : (saved.hasTitle() ? "title " + saved.getTitle() + ", " : "") + "pages " + String.join(" | ", saved.getPages())));
    }

    private void anvil(Player player, String rest) {
        String[] parts = rest.split(" ", 2);
        InventoryView view = anvils.computeIfAbsent(player, owner -> new InventoryView(owner, new AnvilInventory()));
        switch (parts[0]) {
            case "rename" -> {
                String text = parts.length > 1 ? parts[1] : "";
                ((AnvilInventory) view.getTopInventory()).setRenameText(text);
                ItemMeta meta = new ItemMeta();
                meta.setDisplayName(text);
                PrepareAnvilEvent event = new PrepareAnvilEvent(view, new ItemStack("IRON_SWORD", meta));
                call(event);
                if (event.getResult() == null) {
                    anvilResults.remove(player);
                } else {
                    anvilResults.put(player, event.getResult());
                }
                server.print("> anvil result for " + player.getName() + ": " + (event.getResult() == null ? "none"
                        : event.getResult().getItemMeta().getDisplayName()));
            }
            case "take" -> {
                // Raw slot 2 is the anvil's result slot, as on a server. The item comes from
                // anvilResults, not from the inventory, since this anvil holds no items.
                InventoryClickEvent event = new InventoryClickEvent(view, 2);
                call(event);
                ItemStack result = anvilResults.get(player);
                server.print("> " + player.getName() + (event.isCancelled() ? " could not take the result"
                        : result == null ? " found no result" : " took " + result.getItemMeta().getDisplayName()));
                if (!event.isCancelled()) {
                    anvilResults.remove(player);
                }
            }
            case "close" -> {
                call(new InventoryCloseEvent(view));
                anvils.remove(player);
                anvilResults.remove(player);
            }
            default -> throw new IllegalArgumentException("anvil <name> rename <text> | take | close");
        }
    }

    /** Arguments: the run folder, then the plug-in jars. Typed lines come from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: java -jar sechat-standin-1.0-server.jar <run-folder> <plugin.jar>...");
            return;
        }
        ConsoleServer host = new ConsoleServer(new File(args[0]), text -> {
            synchronized (System.out) {
                System.out.println(text);
            }
        });
        for (int i = 1; i < args.length; i++) {
            host.load(new File(args[i]));
        }
        host.server.print("> ready; type help for the lines");
        // Typed lines are read on their own thread; while none waits, the main thread ticks 20
        // times a second, as a server does.
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String read;
                while ((read = input.readLine()) != null) {
                    typed.add(read);
                }
            } catch (IOException ignored) {
            }
            typed.add("stop");
        }, "Console Reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = typed.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.server.getScheduler().tick();
                continue;
            }
            if (line.trim().equals("stop")) {
                break;
            }
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                host.line(line);
            } catch (RuntimeException exception) {
                host.server.print("> error: " + exception.getMessage());
            }
        }
        host.stop();
        host.server.print("> stopped");
    }
}
