/*
 * Generates, on each annotation round, the central IMGLYEvents dispatcher class for the app
 * package found through its BuildConfig, plus one EventCall class per event. process resolves the
 * main package and merges it into a module list. That list is kept in a build file and also read
 * from packages encoded in R.string names. It then gathers events from module IMGLYEvents
 * constants, LegacyEvent and ImglyEvents fields, and StateEvents enum constants into one set. Each
 * event gets an interface class and a constant string in the dispatcher, whose body is wrapped in
 * boilerplate and written through the Filer.
 */
package ly.img.android.processor

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.Messager
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.annotation.processing.SupportedOptions
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.ElementKind
import javax.lang.model.element.Modifier
import javax.lang.model.element.TypeElement
import javax.lang.model.element.VariableElement
import javax.lang.model.util.ElementFilter

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.LegacyEvent
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.annotations.StateEvents

/**
 * Starts with startWith and appends each mapped element, putting separateBy between neighbours
 * only when it is not null; an empty receiver yields "" even if startWith is set. Example:
 * listOf(1, 2) with "[" and "," builds "[", then "[1", then "[1,2".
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

/**
 * Same joining as the Iterable overload, for arrays.
 */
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
 * Lets modifiers.contains(listOf(...)) mean that every listed element is present, using
 * containsAll on collections and a per-element check otherwise; an empty list is always contained.
 */
operator fun <T> Iterable<T>.contains(elements: Collection<T>) = when (this) {
    is Collection -> this.containsAll(elements)
    else -> elements.all { this.contains(it) }
}

/**
 * Matches on the type's text suffix, so any type name ending in String passes, not only
 * java.lang.String.
 */
fun Element.isString(): Boolean {
    return asType().toString().endsWith("String")
}

@SupportedAnnotationTypes(
        "ly.img.android.pesdk.annotations.LegacyEvent",
        "ly.img.android.pesdk.annotations.ImglyEvents",
        "ly.img.android.pesdk.annotations.StateEvents",
        "ly.img.android.pesdk.annotations.EventDispatcher"
)
@SupportedSourceVersion(SourceVersion.RELEASE_8)
@SupportedOptions("finalPackage")
class StateEventsProcessor : AbstractProcessor() {
    /**
     * Placed on the generated constructor; the androidx Keep annotation tells the shrinker not to
     * remove it.
     */
    private var KEEP_ANNOTATION: String = "@androidx.annotation.Keep"

    private var messager: Messager? = null
    private var filer: Filer? = null
    /**
     * Kept from init for element lookups in process and the companion helpers it calls.
     */
    private lateinit var processingEnvCache: ProcessingEnvironment
    private var finalPackageName: String? = null
    /**
     * Set on each process call, before searchClassSource and the init-call source read it.
     */
    private lateinit var modulePackages: ArrayList<String>

    @Synchronized
    override fun init(processingEnv: ProcessingEnvironment) {
        super.init(processingEnv)
        processingEnvCache = processingEnv

        messager = processingEnv.messager
        filer = processingEnv.filer

        finalPackageName = processingEnv.options["finalPackage"]
    }

    /**
     * Overrides the annotation-based default; the returned set holds the Gradle aggregating
     * incremental flag.
     */
    override fun getSupportedOptions(): Set<String> {
        return setOf("org.gradle.annotation.processing.aggregating")
    }

    /**
     * One event to publish: name becomes the constant's name in the dispatcher, and id becomes its
     * string value and the key under which the generated EventCall registers itself. Equality and
     * hashing use the trimmed name only, so the mergedEvents set keeps the first entry added for a
     * name and ignores later ones with other ids.
     */
    private class EventInfo(name: String, val id: String) : Comparable<EventInfo> {
        val name: String
        val className: String

        init {
            this.name = name.trim()
            // Takes the text before the first underscore, or, with none, before the first dot, or
            // else the whole name. Example: "EditorState_CHANGED" gives "EditorState".
            className = this.name.substringBefore("_", this.name.substringBefore("."))
        }

        /**
         * Dots become underscores so the id fits in Java class and method names, e.g. "a.b" gives
         * "a_b".
         */
        val normalized_id: String
            get() = id.replace(".", "_")

        override fun compareTo(other: EventInfo): Int {
            val nameCompare = className.compareTo(other.className)
            return if (this == other) 0 else if (nameCompare == 0) id.compareTo(other.id) else nameCompare
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            return name == (other as EventInfo).name
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }
    }

    /**
     * True when the compiler can resolve the qualified name, from this run's sources or the
     * classpath.
     */
    private fun classExists(name: String): Boolean {
        return processingEnvCache.elementUtils.getTypeElement(name) != null
    }

    override fun process(set: Set<TypeElement>, roundEnvironment: RoundEnvironment): Boolean {
        // Without a non-androidx BuildConfig among this round's root elements there is no app
        // package, so the round ends and claims the annotations.
        val mainPackage = getMainPackage(roundEnvironment) ?: return true

        // collect modules
        val list = findImglyMainPackageNames(processingEnvCache, mainPackage)
        // Records the package in the shared modules file once, so later builds reading that file
        // include it; the in-memory list is not updated here.
        if (!list.contains(mainPackage)) {
            saveImglyMainPackageName(mainPackage)
        }
        modulePackages = list

        // check if this state event loop was already processed
        roundEnvironment.rootElements.forEach {
            // A root element named like the dispatcher means it was generated in an earlier round
            // and is now being compiled, so the round stops rather than write it again.
            if ("$mainPackage.$EVENT_DISPATCHER_CLASS_NAME" == it.toString()) {
                return true
            }
        }

        var eventDelegateSource = ""


        // We have to create Access map where ever its imported
        val packageHasNoEventAccessors = roundEnvironment.getElementsAnnotatedWith(OnEvent::class.java).isEmpty()
                && !classExists("$mainPackage.events.${OnEventsProcessor.EVENT_ACCESSOR_MAP_CLASS_NAME}")
        // Writes an accessor map only when this round has no OnEvent elements and none exists yet,
        // so the generated dispatcher's getEventSetClass has a map class to reference.
        if (packageHasNoEventAccessors) {
            writeClassFile("$mainPackage.events.${OnEventsProcessor.EVENT_ACCESSOR_MAP_CLASS_NAME}", OnEventsProcessor.createAccessorMapSource(modulePackages, processingEnvCache, mainPackage, "", roundEnvironment))
        }

        //
        // All events
        //
        val mergedEvents = HashSet<EventInfo>()

        // simple import others IMGLYEvents
        searchClassSource(modulePackages, processingEnvCache, roundEnvironment, "", LEGACY_EVENT_CLASS_NAME)
            .map { root -> root.enclosedElements.filterIsInstance<VariableElement>() }
            .flatten()
            .filter { it.modifiers.contains(listOf(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)) }
            .filter { it.isString() }
            .forEach { element ->
                val value = element.constantValue as? String ?: return@forEach
                // Only fields with a compile-time String value count; the field name becomes the
                // name and the value becomes the id.
                mergedEvents.add(EventInfo(element.simpleName.toString(), value))
            }

        //
        // Legacy events
        //

        // Legacy @LegacyEvent stuff
        val legacyEvents = ElementFilter.fieldsIn(roundEnvironment.getElementsAnnotatedWith(LegacyEvent::class.java))
        // Legacy @ImglyEvents stuff
        legacyEvents += roundEnvironment.getElementsAnnotatedWith(ImglyEvents::class.java).filterIsInstance<TypeElement>().flatMap { ElementFilter.fieldsIn(it.enclosedElements) }

        val relevantLegacyEvents = legacyEvents
            .filter { it.isString() }
            .filter { it.modifiers.contains(listOf(Modifier.STATIC, Modifier.FINAL, Modifier.PUBLIC)) }

        for (element in relevantLegacyEvents) {
            val annotation = element.getAnnotation(LegacyEvent::class.java)
            // LegacyEvent.original, when that annotation is present, replaces the id; ImglyEvents
            // fields without it use their own constant value.
            val value = annotation?.original ?: element.constantValue as String
            // The name is derived from the value, not from the field name. Example: a constant
            // "Foo.BAR" yields name "Foo_BAR" and, without an original, id "Foo.BAR".
            val name = (element.constantValue as String)
                .replace(".", "_")

            // Name and id differ only when original is set; a name already taken from module
            // constants keeps that earlier entry.
            mergedEvents.add(EventInfo(name, value))
        }


        //
        // State Events
        //

        for(elem in ElementFilter.typesIn(roundEnvironment.getElementsAnnotatedWith(StateEvents::class.java))){
            val typeElement = elem.enclosingElement
            // Enums declared inside a BuildConfig, or directly in a package rather than in a
            // class, are skipped.
            val declaringClass = (if(typeElement.toString().endsWith(".BuildConfig")) null else typeElement as? TypeElement)?.qualifiedName?.toString() ?: continue
            val className = parseClassName(declaringClass)

            ElementFilter.fieldsIn(elem.enclosedElements).forEach {
                if(it.kind == ElementKind.ENUM_CONSTANT){
                    // Example: constant EXPORT in an enum nested in com.x.EditorState gives
                    // EditorState_EXPORT as both name and id.
                    val eventName = "${className}_$it"

                    mergedEvents.add(EventInfo(eventName, eventName))
                }
            }
        }

        //
        // Write sources
        //

        //
        // Make sure the interfaces exist to not produce compile errors
        //
        // Interface classes are written only if the type does not exist yet. An event already
        // known from another module reuses its class.
        for (eventInfo in mergedEvents) {
            writeEventCallInterfaces(eventInfo)
            // Each constant line carries '|' margins that trimMargin strips when the dispatcher is
            // written.
            eventDelegateSource += createPublicConstString(eventInfo.name, eventInfo.id)
        }

        //
        // Add init method to event class
        //
        eventDelegateSource += createInitCallsSource_EventsClass(roundEnvironment)

        //
        // Add class boilerplate code
        //
        eventDelegateSource = embedInBoilerplate_EventsClass(mainPackage, EVENT_DISPATCHER_CLASS_NAME, eventDelegateSource)

        //
        // Write new event class file
        //
        writeClassFile("$mainPackage.$EVENT_DISPATCHER_CLASS_NAME", eventDelegateSource)

        return true
    }

    private fun createPublicConstString(name: String, value: String): String {
        return "\n    |    public static final String $name=\"$value\";\n    |"
    }

    private fun embedInBoilerplate_EventsClass(mainPackage: String, eventClassName: String, source: String): String {
        // Fully qualified reference to the static map in the accessor class; the generated code
        // looks it up with the object's runtime class.
        val classAccessorsMap = "$mainPackage.events.${OnEventsProcessor.EVENT_ACCESSOR_MAP_CLASS_NAME}.classAccessorsMap"

        // The generated getEventSetClass tries the object's class, then each superclass, until a
        // mapping is found. It stops at Object or when the chain runs out, returning null in that
        // case. The embedded source lines already carry their own margins.
        return """
        |package $mainPackage; 
        |import android.util.Log;
        |import java.util.HashMap;
        |import java.util.concurrent.locks.Lock;
        |import java.util.concurrent.locks.ReentrantLock;
        |import ly.img.android.pesdk.backend.model.EventSetInterface;
        |import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
        |import ly.img.android.pesdk.backend.model.state.manager.StateObservable;
        |import ly.img.android.pesdk.utils.CallSet;
        |import ly.img.android.pesdk.utils.ThreadUtils;
        |import ly.img.android.pesdk.utils.Trace;
        |import ly.img.android.pesdk.backend.model.EventCall;
        |@ly.img.android.pesdk.annotations.EventDispatcher
        |public class $eventClassName extends ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher {
        |
        |
        |    $KEEP_ANNOTATION
        |    public IMGLYEvents(StateHandler stateHandler) {
        |        super(stateHandler);
        |    }
        |
        |    @Override
        |    protected Class<?> getEventSetClass(Object object) {
        |        Class<?> modelClass = object.getClass();
        |        Class<?> eventSetClass = $classAccessorsMap.get(modelClass);
        |        while (eventSetClass == null) {
        |            modelClass = modelClass.getSuperclass();
        |            eventSetClass = $classAccessorsMap.get(modelClass);
        |            if (modelClass == null || modelClass == Object.class) {
        |                break;
        |            }
        |        }
        |        return eventSetClass;
        |    }
        |    
             $source
        }"""
    }

    private fun createInitCallsSource_EventsClass(roundEnvironment: RoundEnvironment): String {
        // Finds a class named INIT at the root of each module package; the generated init method
        // constructs each one with the settings holder, in the set's iteration order.
        val initAccessorClasses = searchClassSource(modulePackages, processingEnvCache, roundEnvironment, "", "INIT")
        return StringBuilder().apply {
            append("""
        |public void init(ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface settingsHolder) {
        ${initAccessorClasses.map { """
        |    new $it(settingsHolder);
            """ }.joinToString("")}
        |}
        """)
        }.toString()
    }

    private fun writeClassFileIfNotExist(className: String, block: () -> String) {
        // Skips the write when the type already resolves, for example when another module's build
        // generated it and it is on the classpath, so shared event classes are not produced twice.
        if (processingEnvCache.elementUtils.getTypeElement(className) == null) {
            try {
                // Any IOException from creating or writing is caught and ignored, which leaves
                // that class unwritten.
                val source = filer!!.createSourceFile(className)
                source.delete()
                val writer = source.openWriter()

                // block runs only here, so the source text is built only when a write happens.
                writer.write(block().trimMargin())

                writer.flush()
                writer.close()
            } catch (e: IOException) {
            }

        }
    }


    private fun writeEventCallInterfaces(eventName: EventInfo) {
        // The class name is the fixed events package plus "$EventCall_" and the normalized id,
        // e.g. id "a.b" gives ly.img.android.events.$EventCall_a_b.
        writeClassFileIfNotExist("$EVENT_INTERFACES_PACKAGE.$EVENT_INTERFACES_PREFIX${eventName.normalized_id}") {
            StringBuilder().apply {
                // A static initializer registers one instance under the raw id when the class
                // loads. Each call variant does nothing if readLock returns false. Otherwise it
                // passes every object from get, up to the first null, to the matching thread
                // interface, and releases the lock in finally.
                append("""
            |package ly.img.android.events;
            |import ly.img.android.pesdk.backend.model.EventCall;
            |import ly.img.android.pesdk.backend.model.EventSetInterface;
            |import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
            |public class ${'$'}EventCall_${eventName.normalized_id} implements EventCall {
            |    static {
            |        ImglyEventDispatcher.eventInterfaces.put("${eventName.id}", new ${'$'}EventCall_${eventName.normalized_id}());
            |    }
            |    
            |    @Override
            |    public void call(EventSetInterface eventCall, boolean isRevert) {
            |        if (eventCall.readLock()) try {
            |            int i = 0;
            |            while (true) {
            |                Object object = eventCall.get(i++);
            |                if (object != null) {
            |                    ((${ThreadType.Synchrony.interfaceName})eventCall).${'$'}callEvent_${eventName.normalized_id}${ThreadType.Synchrony.suffixName}(object, isRevert);
            |                } else break;
            |            }
            |        } finally {
            |            eventCall.readUnlock();
            |        }
            |    }
            |
            |    @Override
            |    public void callInMainThread(EventSetInterface eventCall, boolean isRevert) {
            |        if (eventCall.readLock()) try {
            |            int i = 0;
            |            while (true) {
            |                Object object = eventCall.get(i++);
            |                if (object != null) {
            |                    ((${ThreadType.MainThread.interfaceName})eventCall).${'$'}callEvent_${eventName.normalized_id}${ThreadType.MainThread.suffixName}(object, isRevert);
            |                } else break;
            |            }
            |        } finally {
            |            eventCall.readUnlock();
            |        }
            |    }
            |    @Override
            |    public void callOnWorkerThread(EventSetInterface eventCall, boolean isRevert) {
            |        if (eventCall.readLock()) try {
            |            int i = 0;
            |            while (true) {
            |                Object object = eventCall.get(i++);
            |                if (object != null) {
            |                    ((${ThreadType.WorkerThread.interfaceName})eventCall).${'$'}callEvent_${eventName.normalized_id}${ThreadType.WorkerThread.suffixName}(object, isRevert);
            |                } else break;
            |            }
            |        } finally {
            |            eventCall.readUnlock();
            |        }
            |    }
            
            """)
                // Adds one nested generic interface per ThreadType value, each with a single
                // callback named from the normalized id and that value's suffix; the call methods
                // above cast to these.
                append(ThreadType.values().map {"""
            |    public interface ${it.interfaceName}<T>{
            |        void ${'$'}callEvent_${eventName.normalized_id}${it.suffixName}(T object, boolean isRevert);
            |    }
                    """}.joinToString(""))
                append("""
            |}
            """)
            }.toString()
        }
    }

    private fun writeClassFile(className: String, source: String) {
        // Delegates to the companion helper with this processor's Filer, which exists only after
        // init.
        writeClassFile(filer!!, className, source)
    }

    private fun parseClassName(classPath: String): String {
        // Splits on dots and dollar signs and keeps the last part left after trailing empty ones
        // are dropped, e.g. "com.x.Outer$Inner" gives "Inner".
        return classPath.split(Regex("[.\$]")).dropLastWhile { it.isEmpty() }.last()
    }


    companion object {
        const val EVENT_PACKAGE_SUFFIX = ".events"
        const val EVENT_INTERFACES_PACKAGE = "ly.img.android.events"
        /**
         * The dollar sign is escaped, so the prefix is the literal text $EventCall_.
         */
        const val EVENT_INTERFACES_PREFIX = "\$EventCall_"
        private const val BUILD_CONFIG_CLASS_NAME = "BuildConfig"


        const val LEGACY_EVENT_CLASS_NAME = "IMGLYEvents"
        const val EVENT_DISPATCHER_CLASS_NAME = "IMGLYEvents"

        /**
         * A relative path resolved against the compiler's working directory; the file holds one
         * package name per line and is shared by modules whose builds run from that directory.
         */
        private val MAIN_PACKAGE_PATH = "build/pesdk/ly.img.modules"

        @JvmStatic
        fun saveImglyMainPackageName(mainPackage: String?) {
            // Appends the package on its own line; a name already present would be appended again,
            // since only process checks for it before calling.
            if (mainPackage != null) {
                try {
                    val sourceFile = File(MAIN_PACKAGE_PATH)
                    val folder = sourceFile.parentFile
                    if (!folder.exists()) {
                        folder.mkdirs()
                    }

                    if (!sourceFile.exists()) {
                        sourceFile.createNewFile()
                    }

                    // true opens the file in append mode, so earlier entries are kept.
                    val writer = FileWriter(sourceFile, true)
                    writer.append("$mainPackage\n")
                    writer.flush()
                    writer.close()

                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        @JvmStatic
        fun findImglyMainPackageNames(processingEnv: ProcessingEnvironment, mainPackage: String): ArrayList<String> {
            val modulePackages = ArrayList<String>()

            val fileObject = File(MAIN_PACKAGE_PATH)
            try {
                // A missing or unreadable file leaves the list to the R.string entries alone.
                if (fileObject.exists()) {
                    BufferedReader(FileReader(fileObject)).use { reader ->
                        var line: String
                        do {
                            // readLine returns null at end of file, which ends the loop; empty
                            // lines are kept as entries.
                            line = reader.readLine() ?: break
                            modulePackages.add(line)
                        } while (true)
                    }
                }
            } catch (e: Exception) {
            }


            // Packages may also be listed as string resources of the app's R class; only its
            // nested R.string class is read.
            processingEnv.elementUtils.getTypeElement("$mainPackage.R")?.let { rClass ->
                rClass.enclosedElements.forEach {
                    if (it.toString().endsWith("R.string")) {
                        it.enclosedElements.forEach {
                            val resName = it.toString()
                            if (resName.startsWith("PACKAGE__")) {
                                // After the prefix is dropped, underscores become dots and then
                                // each uppercase U becomes an underscore. Example:
                                // "PACKAGE__com_myUlib" gives "com.my_lib".
                                val transformedName = resName.replace("PACKAGE__", "").replace('_', '.').replace('U', '_')
                                modulePackages.add(transformedName)
                            }
                        }
                    }
                }
            }

            return modulePackages
        }

        @JvmStatic
        fun searchClassSource(modulePackages: ArrayList<String>, processingEnv: ProcessingEnvironment?, roundEnvironment: RoundEnvironment, relativeClassPath: String?, className: String): Set<TypeElement> {
            val typeElements = HashSet<TypeElement>()
            // A null or empty relativeClassPath adds no segment. Example: package "a.b", path ""
            // and class "INIT" look up "a.b.INIT"; with path "x" the lookup is "a.b.x.INIT".
            val relativePrefix = if (relativeClassPath.isNullOrEmpty()) "" else "$relativeClassPath."
            val relativeName = "$relativePrefix$className"
            for (packageName in modulePackages) {
                // Packages without that class are skipped, and the set drops duplicates when a
                // package appears twice in the list.
                val typeElement = processingEnv!!.elementUtils.getTypeElement("$packageName.$relativeName")
                if (typeElement != null) {
                    typeElements.add(typeElement)
                }
            }
            return typeElements
        }

        @JvmStatic
        fun getMainPackage(roundEnvironment: RoundEnvironment): String? {
            roundEnvironment.rootElements.forEach {
                val name = it.simpleName.toString()
                if (name == BUILD_CONFIG_CLASS_NAME) {
                    val elementName = it.toString()
                    if (!elementName.startsWith("androidx")) {
                        // Drops ".BuildConfig" from the qualified name, e.g.
                        // "com.example.app.BuildConfig" gives "com.example.app"; the first
                        // non-androidx match wins.
                        return elementName.substring(0, elementName.length - BUILD_CONFIG_CLASS_NAME.length - 1)
                    }
                }

            }
            return null
        }

        private fun writeClassFile(filer: Filer, className: String, source: String) {
            try {
                val sourceFile = filer.createSourceFile(className)
                sourceFile.delete()
                val writer = sourceFile.openWriter()
                // trimMargin strips each line up to and including its leading '|' marker, which
                // removes the indentation of the Kotlin templates.
                writer.write(source.trimMargin())
                writer.flush()
                writer.close()
            } catch (e: IOException) {
                // The exception is printed, not rethrown, so processing goes on without this file.
                e.printStackTrace()
            }

        }
    }


}
