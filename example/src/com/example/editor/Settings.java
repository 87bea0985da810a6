package com.example.editor;

import ly.img.android.pesdk.annotations.StateEvents;

/** A state model: its CHANGED event is "Settings_CHANGED". */
public class Settings {
    private String value = "unset";

    @StateEvents
    public enum Event {
        CHANGED
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
