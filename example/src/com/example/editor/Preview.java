/*
 * Handlers that log which Settings_CHANGED and Editor.SAVED options reach them. Each logs
 * getClass().getSimpleName(), so a registered subclass such as DetailPreview logs under its own
 * name for these inherited handlers.
 */
package com.example.editor;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import ly.img.android.pesdk.annotations.OnEvent;

public class Preview {
    /**
     * With Settings_CHANGED already triggered before registration, this runs once right when the
     * object is registered.
     */
    @OnEvent(value = "Settings_CHANGED", doInitCall = true)
    public void onChanged(Settings settings) {
        Main.log(getClass().getSimpleName() + ".onChanged", settings.getValue());
    }

    /**
     * Three triggers within the 100 ms window give one late call, which the test sees on the
     * TimeOut thread.
     */
    @OnEvent(value = "Settings_CHANGED", triggerDelay = 100)
    public void onChangedLate(Settings settings) {
        Main.log(getClass().getSimpleName() + ".onChangedLate", settings.getValue());
    }

    /**
     * Skipped for the revert trigger in Main, while onChanged still runs for it.
     */
    @OnEvent(value = "Settings_CHANGED", ignoreReverts = true)
    public void onChangedNoRevert(Settings settings) {
        Main.log(getClass().getSimpleName() + ".onChangedNoRevert", settings.getValue());
    }

    /**
     * The two Editor.SAVED handlers differ only in their thread annotation, which decides where
     * each one is called.
     */
    @MainThread
    @OnEvent("Editor.SAVED")
    public void onSavedMain(Settings settings) {
        Main.log(getClass().getSimpleName() + ".onSavedMain", settings.getValue());
    }

    @WorkerThread
    @OnEvent("Editor.SAVED")
    public void onSavedWorker(Settings settings) {
        Main.log(getClass().getSimpleName() + ".onSavedWorker", settings.getValue());
    }
}
