package com.example.editor;

import ly.img.android.pesdk.annotations.OnEvent;

/** Inherits the handlers of Preview and adds one of its own. */
public class DetailPreview extends Preview {
    @OnEvent("Settings_CHANGED")
    public void onDetailChanged(Settings settings) {
        Main.log("DetailPreview.onDetailChanged", settings.getValue());
    }
}
