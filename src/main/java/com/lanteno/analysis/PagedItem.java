package com.lanteno.analysis;

import java.util.List;

/**
 * One page of items, with the number of items that matched before paging.
 */
public class PagedItem<T> {
    public List<T> items;
    public long totalItems;

    public PagedItem(List<T> items, long totalItems) {
        this.items = items;
        this.totalItems = totalItems;
    }

    public PagedItem() {
    }
}
