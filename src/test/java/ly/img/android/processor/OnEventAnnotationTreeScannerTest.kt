/*
 * Parses and analyzes one source file with javac, scans only its last class with
 * OnEventAnnotationTreeScanner and checks the event names it collects from the OnEvent annotations
 * there.
 */
package ly.img.android.processor

import com.sun.source.util.Trees
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class OnEventAnnotationTreeScannerTest {
    @Test
    fun readsConstantNamesOfBareOnEventAnnotations() {
        // E comes first, so the scanned last class is H, and E's fields are not visited.
        val dir = Javac.sources("scanner", mapOf("H.java" to """
            package e;
            import ly.img.android.pesdk.annotations.OnEvent;
            import static e.E.A;
            class E { static final String A = "a"; static final String B = "b"; }
            class H {
                @OnEvent(value = E.A) void one() {}
                @OnEvent(value = {E.B, E.A}) void two() {}
                @OnEvent("literal") void three() {}
                @ly.img.android.pesdk.annotations.OnEvent(value = E.B) void four() {}
                @OnEvent(value = {A, "literal"}) void five() {}
            }"""))
        val task = Javac.task(File(dir, "H.java"))
        val unit = task.parse().single()
        task.analyze()

        val scanner = OnEventAnnotationTreeScanner()
        // getPath of the last type declaration gives the tree path of H.
        scanner.scan(Trees.instance(task).getPath(unit, unit.typeDecls.last()), Trees.instance(task))
        // The expected list holds A from one, B then A from two, nothing from three, which leaves
        // out value =, nothing from four, whose annotation name is qualified, and A and literal
        // from five.
        assertEquals(listOf("A", "B", "A", "A", "literal"), scanner.events)
    }
}
