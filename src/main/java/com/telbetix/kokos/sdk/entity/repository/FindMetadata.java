package com.telbetix.kokos.sdk.entity.repository;

/**
 * Mutable holder for metadata returned alongside find results; pagination stays null until set.
 */
public class FindMetadata {
    private FindMetadataPagination pagination;

    public FindMetadataPagination getPagination() {
        return pagination;
    }

    public void setPagination(FindMetadataPagination pagination) {
        this.pagination = pagination;
    }
}
