/*
 * Checks three helper extensions on small inputs: combineToString on lists and arrays, contains
 * taking a whole collection, and isString on the fields of a type that javac analyzed.
 */
package ly.img.android.processor

import java.io.File
import javax.lang.model.util.ElementFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    @Test
    fun combineToStringPrefixesAndSeparatesOnlyNonEmptyInput() {
        // The prefix comes once before the joined items; without a separator the items run
        // together.
        assertEquals("x1,2", listOf(1, 2).combineToString("x", ",") { "$it" })
        assertEquals("x12", arrayOf(1, 2).combineToString("x") { "$it" })
        // Empty input gives an empty string, without the prefix.
        assertEquals("", emptyList<Int>().combineToString("x", ",") { "$it" })
        assertEquals("", emptyArray<Int>().combineToString("x", ",") { "$it" })
    }

    @Test
    fun containsNeedsEveryElement() {
        assertTrue(setOf(1, 2, 3).contains(listOf(3, 1)))
        assertFalse(setOf(1, 2).contains(listOf(1, 4)))
        // An empty list is contained in any set, even a one-element one.
        assertTrue(setOf(1).contains(emptyList()))
        // An Iterable that is no Collection
        assertTrue(Iterable { listOf(1, 2).iterator() }.contains(listOf(2)))
        // A missing element gives false on this path too.
        assertFalse(Iterable { listOf(1, 2).iterator() }.contains(listOf(3)))
    }

    @Test
    fun isStringMatchesTypeNamesEndingInString() {
        val dir = Javac.sources("helpers", mapOf("T.java" to """
            class MyString {}
            class T { String a; MyString b; StringBuilder c; int d; }"""))
        val task = Javac.task(File(dir, "T.java"))
        task.analyze()
        val fields = ElementFilter.fieldsIn(task.elements.getTypeElement("T").enclosedElements)
        // MyString counts, as its name ends in String; StringBuilder and int do not.
        assertEquals(listOf("a", "b"), fields.filter { it.isString() }.map { it.simpleName.toString() })
    }
}
