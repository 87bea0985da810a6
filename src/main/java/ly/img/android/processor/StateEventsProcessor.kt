package ly.img.android.processor

import javax.lang.model.element.Element

/**
 * An empty input gives "" with no prefix. For example, listOf(1, 2) with "x" and "," gives "x1,2".
 * A null separator joins without one.
 */
inline fun <T> Iterable<T>.combineToString(startWith: String = "", separateBy: String? = null, operation: (T) -> String): String =
    startWith.takeIf { count() > 0 }?.let {
        var accumulator = it
        var needSeparator = false
        for (element in this) {
            if (needSeparator) accumulator += separateBy
            accumulator += operation(element)
            needSeparator = separateBy != null
        }
        accumulator
    } ?: ""

inline fun <T> Array<out T>.combineToString(startWith: String = "", separateBy: String? = null, operation: (T) -> String): String =
    startWith.takeIf { isNotEmpty() }?.let {
        var accumulator = it
        var needSeparator = false
        for (element in this) {
            if (needSeparator) accumulator += separateBy
            accumulator += operation(element)
            needSeparator = separateBy != null
        }
        accumulator
    } ?: ""

/**
 * True when this holds every element of the given collection; an empty collection gives true.
 */
operator fun <T> Iterable<T>.contains(elements: Collection<T>) = when (this) {
    is Collection -> this.containsAll(elements)
    else -> elements.all { this.contains(it) }
}

/**
 * Matches by type-name suffix, so any type whose name ends in String counts.
 */
fun Element.isString(): Boolean {
    return asType().toString().endsWith("String")
}
