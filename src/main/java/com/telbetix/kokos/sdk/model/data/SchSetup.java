package com.telbetix.kokos.sdk.model.data;

/**
 * The setup of a page (scheda): the menu its layout shows.
 */
public class SchSetup {

    /**
     * Null when no menu is set; nothing here defaults it.
     */
    private String menu;

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }
}
