// Stand-in for the Bukkit API: an item with its meta.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final String material;
    private ItemMeta meta;

    public ItemStack(String material, ItemMeta meta) {
        this.material = material;
        this.meta = meta;
    }

    /** A copy, as on a server: changes count only once set back. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(material, getItemMeta());
    }
}
