// Stand-in for the Bukkit API: a book's title and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class BookMeta extends ItemMeta {
    private String title;
    private List<String> pages = new ArrayList<>();

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Any length is accepted and true is returned, unlike Bukkit, which returns false for titles
     * over 32 characters.
     */
    public boolean setTitle(String title) {
        this.title = title;
        return true;
    }

    public List<String> getPages() {
        return List.copyOf(pages);
    }

    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>(pages);
    }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }
}
