/*
 * Checks text that players type into signs, books and anvil renames with the moderation manager,
 * and either blocks it or swaps in the moderated text. The sign and book handlers check each piece
 * in order. The first rejected piece cancels the whole event and sends the player the rejection
 * message. Otherwise every piece is replaced with its final text. Anvil handling is split across
 * events: the prepare handler empties the output and stores the rejection message per player, the
 * click handler on the output slot uses that entry to cancel and notify, and closing any inventory
 * discards it.
 */
package me.s0nd3r.sechat.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.s0nd3r.sechat.SeChatPlugin;
import me.s0nd3r.sechat.models.ModerationResult;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class TextInputModerationListener implements Listener {

    /**
     * In an anvil view, raw slots 0 and 1 are the inputs and 2 is the output, and raw numbering
     * starts at the top inventory, so this matches only the anvil's own output.
     */
    private static final int ANVIL_RESULT_SLOT = 2;

    private final SeChatPlugin plugin;
    /**
     * An entry exists only while the latest prepare event for that player rejected the rename; a
     * blank or allowed rename and any inventory close remove it.
     */
    private final Map<UUID, String> blockedAnvilMessages = new ConcurrentHashMap<>();

    public TextInputModerationListener(SeChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority with ignoreCancelled runs this after lower-priority handlers and skips
     * events they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent e) {
        Player player = e.getPlayer();
        // Lines are collected first and written back only after all four pass, so a rejected line
        // leaves the event's text untouched.
        List<String> moderatedLines = new ArrayList<>(4);

        for (String line : e.getLines()) {
            ModerationResult result = plugin.getModerationManager().checkContent(player, line, line);
            if (!result.isAllowed()) {
                e.setCancelled(true);
                player.sendMessage(result.getPlayerMessage());
                return;
            }
            moderatedLines.add(result.getFinalMessage());
        }

        // Indexes follow the order of getLines, so each moderated line returns to the same row.
        for (int index = 0; index < moderatedLines.size(); index++) {
            e.setLine(index, moderatedLines.get(index));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent e) {
        Player player = e.getPlayer();
        BookMeta newMeta = e.getNewBookMeta();
        if (newMeta == null) return;

        // Pages are checked in order, and the first rejected page cancels the edit before the
        // title is looked at.
        List<String> moderatedPages = new ArrayList<>(newMeta.getPages().size());
        for (String page : newMeta.getPages()) {
            ModerationResult result = plugin.getModerationManager().checkContent(player, page, page);
            if (!result.isAllowed()) {
                e.setCancelled(true);
                player.sendMessage(result.getPlayerMessage());
                return;
            }
            moderatedPages.add(result.getFinalMessage());
        }

        // The title is checked only after every page passed; a rejected title still cancels the
        // whole edit.
        if (newMeta.hasTitle()) {
            String title = newMeta.getTitle();
            ModerationResult titleResult = plugin.getModerationManager().checkContent(player, title, title);
            if (!titleResult.isAllowed()) {
                e.setCancelled(true);
                player.sendMessage(titleResult.getPlayerMessage());
                return;
            }
            newMeta.setTitle(titleResult.getFinalMessage());
        }

        // Pages are written into the meta and the meta is set back on the event, so the moderated
        // text replaces what the player wrote.
        newMeta.setPages(moderatedPages);
        e.setNewBookMeta(newMeta);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        if (!(e.getView().getPlayer() instanceof Player player)) {
            return;
        }
        if (!(e.getInventory() instanceof AnvilInventory anvilInventory)) {
            return;
        }

        String renameText = anvilInventory.getRenameText();
        // A blank rename clears any earlier block, so the output slot can be taken again.
        if (renameText == null || renameText.isBlank()) {
            blockedAnvilMessages.remove(player.getUniqueId());
            return;
        }

        ModerationResult result = plugin.getModerationManager().checkContent(player, renameText, renameText);
        if (!result.isAllowed()) {
            // Emptying the result removes the output item, and the stored message is what the
            // click handler later sends.
            e.setResult(null);
            blockedAnvilMessages.put(player.getUniqueId(), result.getPlayerMessage());
            return;
        }

        blockedAnvilMessages.remove(player.getUniqueId());
        // Allowed text that moderation left unchanged keeps the result the server already
        // computed.
        if (!result.isModified()) {
            return;
        }

        ItemStack currentResult = e.getResult();
        if (currentResult == null) {
            return;
        }

        // A copy is edited and set back rather than changing the stack returned by getResult.
        ItemStack updatedResult = currentResult.clone();
        ItemMeta itemMeta = updatedResult.getItemMeta();
        if (itemMeta == null) {
            return;
        }

        itemMeta.setDisplayName(result.getFinalMessage());
        updatedResult.setItemMeta(itemMeta);
        e.setResult(updatedResult);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilResultClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (e.getView().getTopInventory().getType() != InventoryType.ANVIL) {
            return;
        }
        if (e.getRawSlot() != ANVIL_RESULT_SLOT) {
            return;
        }

        // A missing or blank entry means the latest rename passed, so the click proceeds.
        String blockedMessage = blockedAnvilMessages.get(player.getUniqueId());
        if (blockedMessage == null || blockedMessage.isBlank()) {
            return;
        }

        // The take is cancelled even if an output item is present, so a rejected rename cannot be
        // collected.
        e.setCancelled(true);
        player.sendMessage(blockedMessage);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // This fires for every inventory type, not only anvils, so closing any inventory drops the
        // player's entry.
        blockedAnvilMessages.remove(e.getPlayer().getUniqueId());
    }
}
