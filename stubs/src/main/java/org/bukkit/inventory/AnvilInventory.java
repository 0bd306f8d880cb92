// Stand-in for the Bukkit API: an anvil with the name the player typed.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class AnvilInventory extends Inventory {
    private String renameText;

    public AnvilInventory() {
        super(InventoryType.ANVIL);
    }

    public String getRenameText() {
        return renameText;
    }

    public void setRenameText(String renameText) {
        this.renameText = renameText;
    }
}
