package me.s0nd3r.sechat.models;

/**
 * The outcome of a moderation check. An allowed result carries the final text; a blocked one
 * carries the feedback for the player and the reason for the logs and staff.
 */
public class ModerationResult {

    private final boolean allowed;
    private final boolean modified;
    private final String originalMessage;
    private final String finalMessage;
    private final String playerMessage;
    private final String reason;

    private ModerationResult(boolean allowed, boolean modified, String originalMessage, String finalMessage,
                             String playerMessage, String reason) {
        this.allowed = allowed;
        this.modified = modified;
        this.originalMessage = originalMessage;
        this.finalMessage = finalMessage;
        this.playerMessage = playerMessage;
        this.reason = reason;
    }

    public static ModerationResult allow(String originalMessage, String finalMessage, boolean modified) {
        return new ModerationResult(true, modified, originalMessage, finalMessage, null, null);
    }

    /**
     * A blocked result has no final text.
     */
    public static ModerationResult block(String originalMessage, String playerMessage, String reason) {
        return new ModerationResult(false, false, originalMessage, null, playerMessage, reason);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isModified() {
        return modified;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public String getPlayerMessage() {
        return playerMessage;
    }

    public String getReason() {
        return reason;
    }
}
