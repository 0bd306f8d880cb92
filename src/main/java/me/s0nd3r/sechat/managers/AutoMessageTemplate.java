/*
 * Holds one parsed announcement line: its display text, hover text and click event.
 */
package me.s0nd3r.sechat.managers;

import net.md_5.bungee.api.chat.ClickEvent;

record AutoMessageTemplate(String displayText, String hoverText, ClickEvent clickEvent) {
}
