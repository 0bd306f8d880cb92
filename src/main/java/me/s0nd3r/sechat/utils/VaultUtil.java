/*
 * Wraps Vault's chat service behind static lookups that never return null. One provider field is
 * shared by every caller.
 */
package me.s0nd3r.sechat.utils;

import me.s0nd3r.sechat.SeChatPlugin;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Holds Vault's chat provider, looked up once at enable. Without one, prefixes and suffixes are
 * empty.
 */
public final class VaultUtil {

    private static Chat chat;

    private VaultUtil() {
    }

    /**
     * Each call repeats the lookup and replaces the stored provider; the return value tells the
     * caller whether one was found.
     */
    public static boolean setup(SeChatPlugin plugin) {
        RegisteredServiceProvider<Chat> registration =
                plugin.getServer().getServicesManager().getRegistration(Chat.class);
        chat = registration == null ? null : registration.getProvider();
        return chat != null;
    }

    public static String getPrefix(Player player) {
        // An empty string, not null, comes back when there is no provider, no player or no prefix
        // set.
        if (chat == null || player == null) return "";
        String prefix = chat.getPlayerPrefix(player);
        return prefix == null ? "" : prefix;
    }

    public static String getSuffix(Player player) {
        if (chat == null || player == null) return "";
        String suffix = chat.getPlayerSuffix(player);
        return suffix == null ? "" : suffix;
    }
}
