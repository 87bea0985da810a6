/*
 * Collects the event names listed in the value argument of OnEvent annotations while a
 * TreePathScanner walks a source tree. Each matching annotation appends its names to the shared
 * events list. The list grows across every visit and is read by the caller once scanning ends. The
 * super call lets the scan go on into nested trees.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package ly.img.android.processor

import com.sun.source.tree.AnnotationTree
import com.sun.source.tree.AssignmentTree
import com.sun.source.tree.IdentifierTree
import com.sun.source.util.TreePathScanner
import com.sun.source.util.Trees
import com.sun.tools.javac.tree.JCTree.JCFieldAccess
import com.sun.tools.javac.tree.JCTree.JCNewArray
import com.sun.tools.javac.tree.TreeInfo

class OnEventAnnotationTreeScanner : TreePathScanner<Any, Trees>() {
    val events = ArrayList<String>()

    override fun visitAnnotation(annotationTree: AnnotationTree, trees: Trees): Any? {
        val name = annotationTree.annotationType?.toString() ?: ""
        // Compares the annotation type as written in source, so only the bare simple name matches,
        // not a qualified use.
        if (name == annotationOnEvent) {

            annotationTree.arguments.forEach {
                if (it is AssignmentTree) {
                    if ((it.variable as IdentifierTree).name.toString() == "value") {

                        val field = it.expression
                        if (field is JCNewArray) {
                            field.elems.forEach {
                                // A constant, qualified or statically imported, gives its
                                // name; any other element, such as a string literal, its source.
                                var name = (TreeInfo.symbol(it)?.flatName() ?: it).toString()
                                // Strip the surrounding quotes of string constants
                                if (name.startsWith("\"")) name = name.substring(1, name.length - 1)
                                events.add(name)
                            }
                        } else if (field is JCFieldAccess) {
                            // Handles a single qualified constant written outside braces; a lone
                            // string literal matches neither branch and adds nothing.
                            var name = field.sym.flatName().toString()
                            if (name.startsWith("\"")) name = name.substring(1, name.length - 1)
                            events.add(name)
                        }
                    }
                }
            }
        }
        return super.visitAnnotation(annotationTree, trees)
    }


    companion object {
        private const val annotationOnEvent = "OnEvent"
    }
}
