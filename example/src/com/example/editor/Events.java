/*
 * Declares the Editor.SAVED event through a LegacyEvent constant of the same id.
 */
package com.example.editor;

import ly.img.android.pesdk.annotations.LegacyEvent;

public class Events {
    @LegacyEvent(original = "Editor.SAVED")
    public static final String EDITOR_SAVED = "Editor.SAVED";
}
