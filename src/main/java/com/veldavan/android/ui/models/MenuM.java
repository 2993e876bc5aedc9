package com.veldavan.android.ui.models;

/**
 * One row of the drawer menu: an id, the title shown, the icon drawable and a type ("normal" or
 * "negrita", the highlighted row).
 */
public class MenuM {

    private String id;
    /**
     * name is a public field, read directly.
     */
    public String name;
    private int icon;
    private String type;

    /**
     * icon is a drawable resource id; getSelect returns it.
     */
    public MenuM(String id, String name, int icon, String type) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The icon drawable id, which the menu adapter sets as the row icon's background.
     */
    public int getSelect() {
        return icon;
    }
}
