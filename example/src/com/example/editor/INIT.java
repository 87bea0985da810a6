package com.example.editor;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/** Called by IMGLYEvents.init(...) when the StateHandler starts. */
public class INIT {
    public INIT(SettingsHolderInterface settingsHolder) {
        settingsHolder.getStateModel(Settings.class).setValue("initial");
    }
}
