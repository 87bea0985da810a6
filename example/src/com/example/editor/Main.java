/*
 * Drives one StateHandler through a fixed script of registrations and triggers, printing a marker
 * line before each step so that the test can cut the output into sections by those markers. Each
 * handler prints its name, the current Settings value and its thread's name through log, so the
 * printed lines show which handler ran, with what state and where. The Settings instance is the
 * one the StateHandler hands to the handlers, so setValue here changes what they print.
 */
package com.example.editor;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class Main {
    static void log(String handler, String value) {
        System.out.println("  " + handler + "(" + value + ") on " + Thread.currentThread().getName());
    }

    public static void main(String[] args) throws Exception {
        StateHandler stateHandler = new StateHandler("com.example.editor");
        Settings settings = stateHandler.getStateModel(Settings.class);

        System.out.println("trigger Settings_CHANGED before any handler is registered");
        // The dispatcher records the event as triggered even though no handler exists yet; that
        // record is what lets the Preview registered next get its doInitCall call.
        stateHandler.triggerEvent(IMGLYEvents.Settings_CHANGED, false);

        System.out.println("register a Preview (its doInitCall handler runs now)");
        stateHandler.register(new Preview());
        System.out.println("register a DetailPreview");
        stateHandler.register(new DetailPreview());

        System.out.println("set value \"red\", trigger Settings_CHANGED three times quickly");
        settings.setValue("red");
        for (int i = 0; i < 3; i++) {
            stateHandler.triggerEvent(IMGLYEvents.Settings_CHANGED, false);
        }
        // The sleep gives the 100 ms delayed handler and the thread-dispatched handlers time to
        // print before the next marker line.
        Thread.sleep(300);

        System.out.println("set value \"blue\", trigger Settings_CHANGED as a revert");
        settings.setValue("blue");
        // True marks this trigger as a revert, which the handlers with ignoreReverts skip.
        stateHandler.triggerEvent(IMGLYEvents.Settings_CHANGED, true);
        Thread.sleep(300);

        System.out.println("trigger " + IMGLYEvents.Editor_SAVED + " on thread " + Thread.currentThread().getName());
        stateHandler.triggerEvent(IMGLYEvents.Editor_SAVED, false);
        Thread.sleep(300);
    }
}
