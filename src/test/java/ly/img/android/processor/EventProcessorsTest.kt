/*
 * All tests share one compile-and-run pass made once in compileAndRun, then check both the
 * generated sources read back from disk and the lines the two programs printed. linesAfter cuts
 * the printed output into sections by the marker lines that Main prints, so each assertion sees
 * only what one step produced. Module list, generated sources and outputs are captured before any
 * test runs, because two tests clear the module list file and compile further modules, and the
 * tests may run in any order.
 */
package ly.img.android.processor

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Compiles the stand-in runtime, the example and a third module, each with both processors, then
 * runs the example's main and the third module's main against them.
 */
class EventProcessorsTest {
    companion object {
        private lateinit var stubs: File
        private lateinit var example: File
        private lateinit var more: File
        private lateinit var moduleList: List<String>
        private lateinit var exampleOutput: List<String>
        private lateinit var moreOutput: List<String>

        @BeforeClass
        @JvmStatic
        fun compileAndRun() {
            // The processors append to the module list file across compilations, so a file left
            // from an earlier run would add entries to the list read at the end.
            Javac.cleanModuleList()
            stubs = Javac.compile("stubs", File("stubs"))
            example = Javac.compile("example", File("example/src"), listOf(stubs))
            // The third module redeclares Editor.SAVED under a LegacyEvent with another original,
            // subclasses the already compiled Preview, adds its own INIT and triggers Mood.SET
            // only as a revert.
            more = Javac.compile("more", Javac.sources("more", mapOf(
                "com/example/more_events/BuildConfig.java" to "package com.example.more_events; public final class BuildConfig {}",
                "com/example/more_events/Moods.java" to """
                    package com.example.more_events;
                    @ly.img.android.pesdk.annotations.ImglyEvents
                    public class Moods {
                        public static final String MOOD = "Mood.SET";
                        @ly.img.android.pesdk.annotations.LegacyEvent(original = "Other.SAVED")
                        public static final String OTHER = "Editor.SAVED";
                    }""",
                "com/example/more_events/INIT.java" to """
                    package com.example.more_events;
                    public class INIT {
                        public INIT(ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface holder) {
                            System.out.println("more INIT");
                        }
                    }""",
                "com/example/more_events/MorePreview.java" to """
                    package com.example.more_events;
                    import androidx.annotation.AnyThread;
                    import androidx.annotation.UiThread;
                    import com.example.editor.Settings;
                    import ly.img.android.pesdk.annotations.OnEvent;
                    public class MorePreview extends com.example.editor.Preview {
                        @OnEvent(value = "Mood.SET", ignoreReverts = true)
                        public void onMoodNoRevert(Settings settings) { log("onMoodNoRevert"); }
                        @AnyThread @OnEvent("Mood.SET")
                        public void onMood(Settings settings) { log("onMood"); }
                        @UiThread @OnEvent("Editor.SAVED")
                        public void onSavedUi(Settings settings) { log("onSavedUi"); }
                        static void log(String handler) {
                            System.out.println("MorePreview." + handler + " on " + Thread.currentThread().getName());
                        }
                    }""",
                "com/example/more_events/Run.java" to """
                    package com.example.more_events;
                    import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
                    public class Run {
                        public static void main(String[] args) throws Exception {
                            StateHandler stateHandler = new StateHandler("com.example.more_events");
                            stateHandler.register(new MorePreview());
                            stateHandler.triggerEvent(IMGLYEvents.Mood_SET, true);
                            stateHandler.triggerEvent(IMGLYEvents.Editor_SAVED, false);
                            Thread.sleep(300);
                        }
                    }"""
            )), listOf(stubs, example))
            // Read now, before the tests that clear the file can run.
            moduleList = Javac.moduleList()
            exampleOutput = Javac.run("com.example.editor.Main", listOf(example, stubs)).lines()
            moreOutput = Javac.run("com.example.more_events.Run", listOf(more, example, stubs)).lines()
        }

        /**
         * Returns the lines after the first one starting with start, up to but not including the
         * next one starting with until, or to the end if none does. For example, lines [a, start
         * x, b, c, until y, d] give [b, c]; if no line starts with start, the result is empty.
         */
        private fun linesAfter(output: List<String>, start: String, until: String) =
            output.dropWhile { !it.startsWith(start) }.drop(1).takeWhile { !it.startsWith(until) }
    }

    /**
     * Each assertion below reads the section of the example's output that belongs to one step of
     * Main.
     */
    @Test
    fun onEventHandlersRunWithTheirStateModelOnTheirThreadAndOptions() {
        // doInitCall: the event was triggered before, so registering runs the handler at once,
        // with the value that INIT set.
        assertEquals(listOf("  Preview.onChanged(initial) on main"),
            linesAfter(exampleOutput, "register a Preview", "register a DetailPreview"))
        // The section of the three quick triggers with the value red.
        val quick = linesAfter(exampleOutput, "set value \"red\"", "set value \"blue\"")
        // onChanged has no delay, so it runs once per trigger, synchronously on the caller's main
        // thread.
        assertEquals(3, quick.count { it == "  Preview.onChanged(red) on main" })
        // triggerDelay: three quick triggers give one late call.
        assertEquals(listOf("  Preview.onChangedLate(red) on TimeOut"), quick.filter { it.startsWith("  Preview.onChangedLate") })
        // Coming last shows the late call was made after all three synchronous ones and before
        // Main moved on to blue.
        assertTrue(quick.last().contains("onChangedLate"))
        // ignoreReverts
        val revert = linesAfter(exampleOutput, "set value \"blue\"", "trigger Editor.SAVED")
        // The revert still reaches handlers that do not ignore reverts.
        assertTrue(revert.contains("  Preview.onChanged(blue) on main"))
        assertFalse(revert.any { it.contains("onChangedNoRevert") })
        // No printed line starts with the NUL character, so this section runs to the end of the
        // output.
        val saved = linesAfter(exampleOutput, "trigger Editor.SAVED", "\u0000")
        // The thread names show that each Editor.SAVED handler was dispatched by its own thread
        // annotation, although the trigger itself ran on main.
        assertTrue(saved.contains("  Preview.onSavedMain(blue) on MainThread"))
        assertTrue(saved.contains("  Preview.onSavedWorker(blue) on WorkerThread"))
        // In the third module, @UiThread puts its handler on the same thread as @MainThread.
        assertTrue(moreOutput.contains("MorePreview.onSavedUi on MainThread"))
    }

    /**
     * Run triggers Mood.SET once, as a revert, and MorePreview has one handler that ignores
     * reverts and one that does not.
     */
    @Test
    fun anIgnoreRevertsHandlerDoesNotStopTheOthersOfItsEvent() {
        // Both handlers share one generated method; onMood, @AnyThread, runs in the caller's thread.
        assertFalse(moreOutput.any { it.contains("onMoodNoRevert") })
        // The skip applies to the one handler only, not to the whole event.
        assertTrue(moreOutput.contains("MorePreview.onMood on main"))
    }

    /**
     * Checks that an accessor extends its ancestor's, both when the ancestor is in the same
     * compilation and when it comes from an earlier module.
     */
    @Test
    fun aSubclassAccessorExtendsTheNearestAncestorsAndBothHandlersRun() {
        // Here Preview is compiled together with DetailPreview.
        assertTrue(Javac.generatedSource("example", "com/example/editor/\$DetailPreview_EventAccessor.java")
            .contains("class \$DetailPreview_EventAccessor extends com.example.editor.\$Preview_EventAccessor "))
        val quick = linesAfter(exampleOutput, "set value \"red\"", "set value \"blue\"")
        // Each of the three triggers reaches both the subclass's own handler and the inherited
        // onChanged, which logs under the subclass name.
        assertEquals(3, quick.count { it == "  DetailPreview.onDetailChanged(red) on main" })
        assertEquals(3, quick.count { it == "  DetailPreview.onChanged(red) on main" })
        // The ancestor was compiled in a module before.
        assertTrue(Javac.generatedSource("more", "com/example/more_events/\$MorePreview_EventAccessor.java")
            .contains("class \$MorePreview_EventAccessor extends com.example.editor.\$Preview_EventAccessor "))
        // The value initial is what com.example.editor.INIT sets; the third module's IMGLYEvents
        // calls that INIT too, so the inherited handlers see it.
        assertTrue(moreOutput.contains("  MorePreview.onSavedMain(initial) on MainThread"))
        assertTrue(moreOutput.contains("  MorePreview.onSavedWorker(initial) on WorkerThread"))
    }

    @Test
    fun theRootOwnsTheAccessorMapAndOtherModulesShareIt() {
        // The stand-in has no handlers, so StateEventsProcessor writes its map.
        val root = Javac.generatedSource("stubs", "ly/img/android/events/\$EventAccessorMap.java")
        // Only the root creates the HashMap.
        assertTrue(root.contains("classAccessorsMap = new HashMap<>();"))
        val map = Javac.generatedSource("more", "com/example/more_events/events/\$EventAccessorMap.java")
        // The third module reuses the root's map object.
        assertTrue(map.contains("classAccessorsMap = ly.img.android.events.\$EventAccessorMap.classAccessorsMap;"))
        // The third module's map refers to the map classes of both earlier modules, the root and
        // com.example.editor.
        assertTrue(map.contains("ly.img.android.events.\$EventAccessorMap.classAccessorsMap.size();"))
        assertTrue(map.contains("com.example.editor.events.\$EventAccessorMap.classAccessorsMap.size();"))
        // It puts in the map only the accessor of its own handler class.
        assertTrue(map.contains("classAccessorsMap.put(com.example.more_events.MorePreview.class, com.example.more_events.\$MorePreview_EventAccessor.class);"))
    }

    /**
     * Reads the constants of the third module's IMGLYEvents and the INIT calls in it.
     */
    @Test
    fun imglyEventsHoldsEachEventOnceAndInitCallsEachModule() {
        val events = Javac.generatedSource("more", "com/example/more_events/IMGLYEvents.java")
        // Pairs each constant name with its value; the pattern matches the generated form, which
        // has no spaces around the equals sign.
        val constants = Regex("public static final String (\\w+)=\"([^\"]*)\";").findAll(events).map { it.groupValues[1] to it.groupValues[2] }
        // The example's IMGLYEvents wins over the later @LegacyEvent of the same name.
        assertEquals(setOf("Settings_CHANGED" to "Settings_CHANGED", "Editor_SAVED" to "Editor.SAVED", "Mood_SET" to "Mood.SET"),
            constants.toSet())
        // Counting the sequence, not the set, catches a constant written twice.
        assertEquals(3, constants.count())
        // init constructs the INIT of each module it knows, so the third module also runs the
        // example's INIT.
        assertTrue(events.contains("new com.example.editor.INIT(settingsHolder);"))
        assertTrue(events.contains("new com.example.more_events.INIT(settingsHolder);"))
        // Printed when Run's StateHandler started, which shows the generated init ran.
        assertTrue(moreOutput.contains("more INIT"))
    }

    /**
     * Each module writes an $EventCall class only for events that have none yet on its class path.
     */
    @Test
    fun eventCallClassesAreWrittenOnceForEachEvent() {
        // Lists the files a module generated in the shared events package, sorted so the
        // comparison does not depend on directory order.
        val eventCalls = { name: String -> File(Javac.generated(name), "ly/img/android/events").list()!!.sorted() }
        assertEquals(listOf("\$EventCall_Editor_SAVED.java", "\$EventCall_Settings_CHANGED.java"), eventCalls("example"))
        // The example's classes already exist when the third module is compiled.
        assertEquals(listOf("\$EventCall_Mood_SET.java"), eventCalls("more"))
        // Each $EventCall class registers itself under its event id in a static block;
        // ImglyEventDispatcher loads it by name on the first trigger of that event.
        val call = Javac.generatedSource("example", "ly/img/android/events/\$EventCall_Editor_SAVED.java")
        assertTrue(call.contains("public class \$EventCall_Editor_SAVED implements EventCall {"))
        assertTrue(call.contains("eventInterfaces.put(\"Editor.SAVED\", new \$EventCall_Editor_SAVED());"))
    }

    /**
     * The list was read right after the three shared compilations.
     */
    @Test
    fun theModuleListHoldsEachMainPackageOnce() {
        assertEquals(listOf("ly.img.android", "com.example.editor", "com.example.more_events"), moduleList)
    }

    @Test
    fun rStringPackagesAreReadAsModules() {
        // Emptied so that com.example.more_events can only come from the R.string entry below.
        Javac.cleanModuleList()
        // The module has R.string with a PACKAGE__ entry and a plain string, plus a state class
        // for an event of its own.
        val classes = Javac.compile("third", Javac.sources("third", mapOf(
            "com/example/third/BuildConfig.java" to "package com.example.third; public final class BuildConfig {}",
            "com/example/third/R.java" to """
                package com.example.third;
                public final class R {
                    public static final class string {
                        public static final int PACKAGE__com_example_moreUevents = 1;
                        public static final int app_name = 2;
                    }
                }""",
            "com/example/third/State.java" to """
                package com.example.third;
                public class State { @ly.img.android.pesdk.annotations.StateEvents public enum Event { READY } }"""
        )), listOf(more, example, stubs))
        // The third module's own IMGLYEvents carries the events and INIT of the module named in R.
        val events = Javac.generatedSource("third", "com/example/third/IMGLYEvents.java")
        assertTrue(events.contains("public static final String Mood_SET=\"Mood.SET\";"))
        assertTrue(events.contains("new com.example.more_events.INIT(settingsHolder);"))
        // com.example.editor is on the class path but not named in R, so none of it appears.
        assertFalse(events.contains("com.example.editor"))
        // Modules found through R are not appended; only the compiled module's own package is.
        assertEquals(listOf("com.example.third"), Javac.moduleList())
        // The generated IMGLYEvents was compiled as well as written.
        assertTrue(File(classes, "com/example/third/IMGLYEvents.class").exists())
    }

    /**
     * Compiles a module with both a StateEvents enum and an OnEvent handler, with no earlier
     * module on the class path.
     */
    @Test
    fun aRoundWithoutAMainPackageGeneratesNothing() {
        Javac.cleanModuleList()
        // -proc:only runs the processors without compiling classes.
        Javac.compile("androidx", Javac.sources("androidx", mapOf(
            "androidx/core/BuildConfig.java" to "package androidx.core; public final class BuildConfig {}",
            "androidx/core/State.java" to """
                package androidx.core;
                public class State {
                    @ly.img.android.pesdk.annotations.StateEvents public enum Event { READY }
                    @ly.img.android.pesdk.annotations.OnEvent("State_READY") public void onReady() {}
                }"""
        )), emptyList(), "-proc:only")
        // Neither processor wrote a file, even with an event and a handler in the sources.
        assertEquals(emptyList<File>(), Javac.generated("androidx").walk().filter { it.isFile }.toList())
        // The module list file was cleared above, so its absence shows this round did not write
        // it.
        assertFalse(File("build/pesdk/ly.img.modules").exists())
    }

    @Test
    fun javacFindsBothProcessorsInTheServiceFile() {
        // No -processor option was given: both processors ran from the service file.
        assertTrue(File(Javac.generated("example"), "com/example/editor/\$Preview_EventAccessor.java").exists())
        // Both files exist only if the processors ran.
        assertTrue(File(Javac.generated("example"), "com/example/editor/IMGLYEvents.java").exists())
    }
}
