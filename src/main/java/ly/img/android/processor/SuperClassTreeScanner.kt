package ly.img.android.processor

import com.sun.source.tree.ClassTree
import com.sun.source.util.TreePathScanner
import com.sun.source.util.Trees
import javax.lang.model.element.TypeElement
import javax.lang.model.type.DeclaredType
import ly.img.android.pesdk.annotations.OnEvent

/**
 * Finds the nearest superclass of the scanned class, in source or already compiled, that declares
 * OnEvent methods. Classes nested in the scanned class are not visited.
 */
class SuperClassTreeScanner : TreePathScanner<Any, Trees>() {
    var superClassWithOnEventAnnotations: String? = null

    override fun visitClass(classTree: ClassTree, trees: Trees): Any? {
        superClassWithOnEventAnnotations = generateSequence(trees.getElement(currentPath) as? TypeElement) {
            (it.superclass as? DeclaredType)?.asElement() as? TypeElement
        }.drop(1)
            .firstOrNull { type -> type.enclosedElements.any { it.getAnnotation(OnEvent::class.java) != null } }
            ?.qualifiedName?.toString()
        return null
    }
}
