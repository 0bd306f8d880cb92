/*
 * Pairs a blocked flag with a message string.
 */
package me.s0nd3r.sechat.managers;

record FilterResult(boolean blocked, String message) {
}
