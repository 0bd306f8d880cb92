/*
 * Bukkit plugin entry point that builds the shared chat services when the server enables it and
 * tears them down when it is disabled. onEnable starts a daemon thread pool, loads configuration
 * and the message service, then creates the managers, the optional Discord bridge, the event
 * listeners and the command handlers, and finally starts auto messages and refreshes player
 * command trees. Managers and services are exposed through getters and the static getInstance.
 * runAsync and runSync move work onto the pool or the server main thread. onDisable stops
 * components that exist, then drains the pool for up to five seconds.
 */
package me.s0nd3r.sechat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import me.s0nd3r.sechat.commands.BroadcastCommand;
import me.s0nd3r.sechat.commands.ClearChatCommand;
import me.s0nd3r.sechat.commands.IgnoreCommand;
import me.s0nd3r.sechat.commands.MsgCommand;
import me.s0nd3r.sechat.commands.MsgToggleCommand;
import me.s0nd3r.sechat.commands.ReplyCommand;
import me.s0nd3r.sechat.commands.SeChatCommand;
import me.s0nd3r.sechat.config.ConfigManager;
import me.s0nd3r.sechat.discord.DiscordBridge;
import me.s0nd3r.sechat.listeners.ChatListener;
import me.s0nd3r.sechat.listeners.CommandControlListener;
import me.s0nd3r.sechat.listeners.JoinLeaveListener;
import me.s0nd3r.sechat.listeners.PrivateMessageTrackingListener;
import me.s0nd3r.sechat.listeners.TextInputModerationListener;
import me.s0nd3r.sechat.managers.AutoMessageManager;
import me.s0nd3r.sechat.managers.ChannelManager;
import me.s0nd3r.sechat.managers.ChatHologramManager;
import me.s0nd3r.sechat.managers.ChatLogger;
import me.s0nd3r.sechat.managers.CommandControlManager;
import me.s0nd3r.sechat.managers.DatabaseManager;
import me.s0nd3r.sechat.managers.ModerationManager;
import me.s0nd3r.sechat.managers.PrivateMessageManager;
import me.s0nd3r.sechat.managers.SpyManager;
import me.s0nd3r.sechat.utils.MessageService;
import me.s0nd3r.sechat.utils.UpdateChecker;
import me.s0nd3r.sechat.utils.VaultUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SeChatPlugin extends JavaPlugin {
    /**
     * Set at the start of onEnable and cleared at the start of onDisable, so getInstance returns
     * null before enabling and during and after shutdown.
     */
    private static SeChatPlugin instance;
    /**
     * Pool behind runAsync, created in onEnable and shut down last in onDisable.
     */
    private ExecutorService asyncExecutor;

    private ConfigManager configManager;
    private MessageService messages;
    private ChannelManager channelManager;
    private ModerationManager moderationManager;
    private AutoMessageManager autoMessageManager;
    private PrivateMessageManager privateMessageManager;
    private CommandControlManager commandControlManager;
    private ChatLogger chatLogger;
    private SpyManager spyManager;
    private ChatHologramManager chatHologramManager;
    private DatabaseManager databaseManager;
    private DiscordBridge discordBridge;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        instance = this;
        // Processor count is clamped to the range 2 to 8: one core gives 2 workers, four cores
        // give 4, sixteen give 8.
        int workerCount = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
        // Threads share one name and are daemon threads, so a pending task cannot keep the JVM
        // alive after the server stops.
        asyncExecutor = Executors.newFixedThreadPool(workerCount, runnable -> {
            Thread thread = new Thread(runnable, "SeChat-Async");
            thread.setDaemon(true);
            return thread;
        });
        // Configuration must be loaded before applyAdvancementAnnouncementRule, which reads
        // configManager.main(); calling it earlier would dereference a null field.
        configManager = new ConfigManager(this);
        configManager.loadAll();
        messages = new MessageService(this);
        applyAdvancementAnnouncementRule();

        // A failed Vault setup only logs a warning and enabling continues without prefixes and
        // suffixes.
        if (!VaultUtil.setup(this)) {
            getLogger().warning("Vault or a chat provider was not found. Prefixes and suffixes will be disabled.");
        }

        // Each manager receives the plugin itself as its constructor argument.
        chatLogger = new ChatLogger(this);
        databaseManager = new DatabaseManager(this);
        channelManager = new ChannelManager(this);
        moderationManager = new ModerationManager(this);
        autoMessageManager = new AutoMessageManager(this);
        privateMessageManager = new PrivateMessageManager(this);
        commandControlManager = new CommandControlManager(this);
        spyManager = new SpyManager(this);
        chatHologramManager = new ChatHologramManager(this);
        updateChecker = new UpdateChecker(this);

        // The bridge is created only when DiscordSRV is enabled, so getDiscordBridge returns null
        // otherwise and callers must check for it.
        if (getServer().getPluginManager().isPluginEnabled("DiscordSRV")) {
            discordBridge = new DiscordBridge(this);
            discordBridge.initialize();
            getLogger().info("DiscordSRV integration is enabled.");
        }

        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandControlListener(this), this);
        getServer().getPluginManager().registerEvents(new JoinLeaveListener(this), this);
        getServer().getPluginManager().registerEvents(new PrivateMessageTrackingListener(this), this);
        getServer().getPluginManager().registerEvents(new TextInputModerationListener(this), this);

        // Any name missing from the plugin's declared commands, or any handler that is not a
        // CommandExecutor, is skipped without an error.
        registerCommand("sechat", new SeChatCommand(this));
        registerCommand("msg", new MsgCommand(this));
        registerCommand("r", new ReplyCommand(this));
        registerCommand("broadcast", new BroadcastCommand(this));
        registerCommand("clearchat", new ClearChatCommand(this));
        registerCommand("msgtoggle", new MsgToggleCommand(this));
        registerCommand("ignore", new IgnoreCommand(this));

        // Auto messages start only after every listener and command is registered.
        autoMessageManager.start();
        // Resends command trees to players who are already online, for example when the plugin is
        // enabled while players are connected.
        refreshCommandTrees();
        sendStartupBanner();
        updateChecker.checkOnStartup();
        getLogger().info("SeChat v" + getDescription().getVersion() + " enabled. Channels: " + channelManager.getChannelCount());
    }

    @Override
    public void onDisable() {
        // Clearing the static instance first makes getInstance return null for code that runs
        // while shutdown is in progress.
        instance = null;
        // Every component is null-checked because onEnable may have failed before creating it.
        if (autoMessageManager != null) {
            autoMessageManager.stop();
        }
        if (chatLogger != null) {
            chatLogger.flush();
        }
        if (chatHologramManager != null) {
            chatHologramManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (discordBridge != null) {
            discordBridge.shutdown();
        }
        // Waits up to 5 seconds for queued async tasks, then interrupts whatever is still running;
        // an interrupt during the wait also forces shutdownNow and restores the thread's interrupt
        // flag.
        if (asyncExecutor != null) {
            asyncExecutor.shutdown();
            try {
                if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    asyncExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                asyncExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        getLogger().info("SeChat disabled.");
    }

    /**
     * Takes Object so one call can attach both roles: the tab completer is set only when the
     * handler also implements TabCompleter.
     */
    private void registerCommand(String name, Object handler) {
        PluginCommand command = getCommand(name);
        if (command == null || !(handler instanceof CommandExecutor executor)) {
            return;
        }
        command.setExecutor(executor);
        if (handler instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    /**
     * Tasks rejected by the pool, such as those submitted after shutdown, are dropped silently, so
     * callers get no signal that the task never ran.
     */
    public void runAsync(Runnable task) {
        try {
            asyncExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * On the main thread the task runs immediately and inline; from any other thread it is
     * scheduled for the next server tick.
     */
    public void runSync(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
            return;
        }
        getServer().getScheduler().runTask(this, task);
    }

    public void applyAdvancementAnnouncementRule() {
        for (World world : getServer().getWorlds()) {
            applyAdvancementAnnouncementRule(world);
        }
    }

    /**
     * The config flag is inverted: the default of false for advancements.hide-in-chat leaves
     * ANNOUNCE_ADVANCEMENTS set to true in the given world.
     */
    public void applyAdvancementAnnouncementRule(World world) {
        boolean hideInChat = configManager.main().getBoolean("advancements.hide-in-chat", false);
        world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, !hideInChat);
    }

    /**
     * Prints the banner lines to the console, each prefixed with the green colour code.
     */
    private void sendStartupBanner() {
        String green = ChatColor.GREEN.toString();
        String[] banner = new String[]{
                " $$$$$$\\             $$$$$$\\  $$\\                  $$\\      ",
                "$$  __$$\\           $$  __$$\\ $$ |                 $$ |    ",
                "$$ /  \\__| $$$$$$\\  $$ /  \\__|$$$$$$$\\   $$$$$$\\ $$$$$$\\   ",
                "\\$$$$$$\\  $$  __$$\\ $$ |      $$  __$$\\  \\____$$\\\\_$$  _|  ",
                " \\____$$\\ $$$$$$$$ |$$ |      $$ |  $$ | $$$$$$$ | $$ |    ",
                "$$\\   $$ |$$   ____|$$ |  $$\\ $$ |  $$ |$$  __$$ | $$ |$$\\ ",
                "\\$$$$$$  |\\$$$$$$$\\ \\$$$$$$  |$$ |  $$ |\\$$$$$$$ | \\$$$$  |",
                " \\______/  \\_______| \\______/ \\__|  \\__| \\_______|  \\____/ ",
                "                                                          ",
                "                                                          ",
                "                                                          "
        };
        for (String line : banner) {
            getServer().getConsoleSender().sendMessage(green + line);
        }
    }

    public static SeChatPlugin getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageService getMessages() {
        return messages;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public ModerationManager getModerationManager() {
        return moderationManager;
    }

    public AutoMessageManager getAutoMessageManager() {
        return autoMessageManager;
    }

    public PrivateMessageManager getPrivateMessageManager() {
        return privateMessageManager;
    }

    public CommandControlManager getCommandControlManager() {
        return commandControlManager;
    }

    public ChatLogger getChatLogger() {
        return chatLogger;
    }

    public SpyManager getSpyManager() {
        return spyManager;
    }

    public ChatHologramManager getChatHologramManager() {
        return chatHologramManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DiscordBridge getDiscordBridge() {
        return discordBridge;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    /**
     * Public accessor for JavaPlugin's protected getFile.
     */
    public File getPluginJarFile() {
        return getFile();
    }

    /**
     * Makes every online player re-request their command list, so command permission changes take
     * effect on the client. Off the main thread the work is scheduled through runSync.
     */
    public void refreshCommandTrees() {
        Runnable task = () -> {
            for (Player player : getServer().getOnlinePlayers()) {
                player.updateCommands();
            }
        };
        if (Bukkit.isPrimaryThread()) {
            task.run();
            return;
        }
        runSync(task);
    }
}
