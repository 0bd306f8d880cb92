/*
 * Pairs a date string with one log line string.
 */
package me.s0nd3r.sechat.managers;

record LogEntry(String date, String line) {
}
