package me.s0nd3r.sechat.models;

/**
 * A sound to play: whether it is on, the Bukkit sound name as configured, volume and pitch.
 */
public class SoundSettings {

    private final boolean enabled;
    private final String sound;
    private final float volume;
    private final float pitch;

    public SoundSettings(boolean enabled, String sound, float volume, float pitch) {
        this.enabled = enabled;
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSound() {
        return sound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
