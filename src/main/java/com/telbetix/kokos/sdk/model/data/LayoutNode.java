package com.telbetix.kokos.sdk.model.data;

/**
 * One format of a layout (a ::Fmt of a layout script, a Layout element of an XML answer): its name,
 * title and icon, and the layout it holds. DataStructureUtil.mergeLayouts joins several into one.
 */
public class LayoutNode {

    /**
     * Any field may be null. Nothing here checks or defaults them, and the layout is held by
     * reference.
     */
    private String name;
    private String title;
    private String icon;
    private TelbetixLayout layout;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public TelbetixLayout getLayout() {
        return layout;
    }

    public void setLayout(TelbetixLayout layout) {
        this.layout = layout;
    }
}
