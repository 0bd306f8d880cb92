/*
 * Pairs a configured word with the compiled pattern used to match it.
 */
package me.s0nd3r.sechat.managers;

import java.util.regex.Pattern;

record BadWordRule(String word, Pattern pattern) {
}
