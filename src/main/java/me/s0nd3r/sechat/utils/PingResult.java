/*
 * Result of one ping pass: the recoloured message, the players to notify, and whether everyone was
 * mentioned.
 */
package me.s0nd3r.sechat.utils;

import java.util.List;

import org.bukkit.entity.Player;

public record PingResult(String processedMessage, List<Player> pinged, boolean everyonePinged) {
}
