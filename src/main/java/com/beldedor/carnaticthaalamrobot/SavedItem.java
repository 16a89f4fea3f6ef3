package com.beldedor.carnaticthaalamrobot;

// A saved selection as the list shows it: its name and its details
public class SavedItem {
    private final String name;
    private final String details;

    public SavedItem(String name, String details) {
        this.name = name;
        this.details = details;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }
}
