package com.telbetix.kokos.sdk.entity.repository;

/**
 * Pagination facts a repository reports with a find: the total number of items, when it knows it.
 */
public class FindMetadataPagination {
    /**
     * Null when the total is unknown, which keeps it distinct from a total of zero.
     */
    private Integer totalItems;

    public Integer getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(Integer totalItems) {
        this.totalItems = totalItems;
    }
}
