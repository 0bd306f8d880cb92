/*
 * Holds one channel's settings as read-only values fixed at construction. From them it derives
 * whether the channel is the default one and whether it reaches everyone instead of a radius.
 */
package me.s0nd3r.sechat.models;

/**
 * One configured chat channel. An empty prefix marks a default channel, and a radius of -1
 * marks a global one.
 */
public class ChatChannel {

    private final String id;
    private final String name;
    private final String format;
    private final String prefix;
    private final int radius;
    /**
     * Stored in milliseconds, so a cooldown of 3 seconds must be passed in as 3000.
     */
    private final long cooldownMs;
    private final String permission;
    private final SoundSettings soundSettings;

    public ChatChannel(String id, String name, String format, String prefix, int radius, long cooldownMs,
                       String permission, SoundSettings soundSettings) {
        this.id = id;
        this.name = name;
        this.format = format;
        this.prefix = prefix;
        this.radius = radius;
        this.cooldownMs = cooldownMs;
        this.permission = permission;
        this.soundSettings = soundSettings;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getRadius() {
        return radius;
    }

    public long getCooldownMs() {
        return cooldownMs;
    }

    public String getPermission() {
        return permission;
    }

    public SoundSettings getSoundSettings() {
        return soundSettings;
    }

    /**
     * The prefix must not be null, since isEmpty is called on it directly.
     */
    public boolean isDefault() {
        return prefix.isEmpty();
    }

    /**
     * Only the exact value -1 counts; 0 or any other negative radius is not treated as global
     * here.
     */
    public boolean isGlobal() {
        return radius == -1;
    }
}
