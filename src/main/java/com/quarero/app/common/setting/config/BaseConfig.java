/*
 * Holds settings option lists keyed by setting name, each option an id plus localised text, and
 * translates between ids, displayed texts and list positions. Lookups compare ids and texts
 * case-insensitively and return the first match. A second map keeps a display name per key, and
 * only putItemWrapper fills it. A missing key or a null argument gives null, -1 or an empty list
 * rather than an exception.
 */
package com.quarero.app.common.setting.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseConfig {

    public HashMap<String, List<Item>> configs = new HashMap<>();

    public HashMap<String, String> itemWrapperNames = new HashMap<>();

    /**
     * Creates the list for a new key on first use; an option whose id is already present is
     * appended again, not merged.
     */
    public void addItem(String key, String id, String text) {
        Item item = new Item(id, text);
        List<Item> list = configs.get(key);
        if (list == null) {
            list = new ArrayList<>();
            configs.put(key, list);
        }
        list.add(item);
    }

    /**
     * Only the option lists are emptied; names stored by putItemWrapper remain.
     */
    public void clear() {
        configs.clear();
    }

    /**
     * Returns a new list on each call, empty for an unknown key.
     */
    public List<String> getIds(String key) {
        ArrayList<String> ids = new ArrayList<>();
        List<Item> items = configs.get(key);
        if (items != null) {
            for (Item item : items) {
                ids.add(item.id);
            }
        }
        return ids;
    }

    /**
     * Returns the stored list itself, or null for an unknown key, so changes made to it change
     * this config.
     */
    public List<Item> getItem(String key) {
        return configs.get(key);
    }

    public String getItemWrapperName(String key) {
        return itemWrapperNames.get(key);
    }

    public List<String> getTexts(String key) {
        List<String> texts = new ArrayList<>();
        List<Item> items = configs.get(key);
        if (items != null) {
            for (Item item : items) {
                texts.add(item.text());
            }
        }
        return texts;
    }

    /**
     * Also true for a key mapped to an empty list.
     */
    public boolean hasItem(String key) {
        return configs.get(key) != null;
    }

    /**
     * Example: with an option whose id is on and whose text is Enabled, the id ON returns Enabled,
     * in the current language as chosen by text().
     */
    public String idToText(String key, String id) {
        if (key == null || id == null) {
            return null;
        }
        List<Item> items = configs.get(key);
        if (items != null) {
            for (Item item : items) {
                if (id.equalsIgnoreCase(item.id)) {
                    return item.text();
                }
            }
        }
        return null;
    }

    public int indexId(String key, String id) {
        if (key == null || id == null) {
            return -1;
        }
        List<Item> items = configs.get(key);
        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (id.equalsIgnoreCase(items.get(i).id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Compares against text(), the text for the current language, so the same input can match at
     * one position under one language and give -1 under another.
     */
    public int indexText(String key, String text) {
        if (key == null || text == null) {
            return -1;
        }
        List<Item> items = configs.get(key);
        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (text.equalsIgnoreCase(items.get(i).text())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces both the option list and the name for the wrapper's key.
     */
    public void putItemWrapper(ItemWrapper itemWrapper) {
        configs.put(itemWrapper.key, itemWrapper.item);
        itemWrapperNames.put(itemWrapper.key, itemWrapper.name);
    }

    /**
     * Replaces the list and leaves any stored name unchanged.
     */
    public void putItems(String key, List<Item> items) {
        configs.put(key, items);
    }

    public String textToId(String key, String text) {
        if (key == null || text == null) {
            return null;
        }
        List<Item> items = configs.get(key);
        if (items != null) {
            for (Item item : items) {
                if (text.equalsIgnoreCase(item.text())) {
                    return item.id;
                }
            }
        }
        return null;
    }
}
