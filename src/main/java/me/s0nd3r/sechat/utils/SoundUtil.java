package me.s0nd3r.sechat.utils;

import java.util.Collection;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.SoundSettings;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads sound settings from config.yml ("sounds.channel", "sounds.private-message") and from a
 * channel's own "sound" block, and plays them.
 */
public final class SoundUtil {

    private SoundUtil() {
    }

    public static SoundSettings channelDefaults(FileConfiguration mainCfg) {
        return read(mainCfg, "sounds.channel.", new SoundSettings(false, "BLOCK_NOTE_BLOCK_HAT", 1.0f, 1.0f));
    }

    public static SoundSettings privateMessageDefaults(FileConfiguration mainCfg) {
        return read(mainCfg, "sounds.private-message.",
                new SoundSettings(true, "ENTITY_EXPERIENCE_ORB_PICKUP", 1.0f, 1.0f));
    }

    /**
     * Each key missing from the channel's block falls back to the given defaults, and a missing
     * block gives the defaults themselves.
     */
    public static SoundSettings fromSection(ConfigurationSection section, SoundSettings defaults) {
        return section == null ? defaults : read(section, "", defaults);
    }

    /**
     * Does nothing when the settings are off or the sound name is unknown. Sounds are played on the
     * main thread at each player's own location.
     */
    public static void play(SeChatPlugin plugin, Collection<? extends Player> players, SoundSettings settings) {
        if (settings == null || !settings.isEnabled()) return;
        Sound sound = SoundResolver.resolve(settings.getSound());
        if (sound == null) return;
        plugin.runSync(() -> {
            for (Player player : players) {
                player.playSound(player.getLocation(), sound, settings.getVolume(), settings.getPitch());
            }
        });
    }

    private static SoundSettings read(ConfigurationSection cfg, String path, SoundSettings defaults) {
        return new SoundSettings(
                cfg.getBoolean(path + "enabled", defaults.isEnabled()),
                cfg.getString(path + "sound", defaults.getSound()),
                (float) cfg.getDouble(path + "volume", defaults.getVolume()),
                (float) cfg.getDouble(path + "pitch", defaults.getPitch())
        );
    }
}
