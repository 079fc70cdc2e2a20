package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The pager of a list: the total number of items (offset pagination), or the cursor of the next
 * page and whether there is one (cursor pagination).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaginationMeta {

    /**
     * Offset and cursor fields are independent. Leave the unused kind null, and NON_NULL drops it
     * from the JSON.
     */
    private Integer totalItems;
    private String token;
    private Boolean hasNext;

    public Integer getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(Integer totalItems) {
        this.totalItems = totalItems;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getHasNext() {
        return hasNext;
    }

    public void setHasNext(Boolean hasNext) {
        this.hasNext = hasNext;
    }
}
