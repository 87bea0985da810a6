/*
 * Generates Java sources from methods annotated with OnEvent: one event-accessor class per
 * declaring class, plus one accessor map per main package that links each declaring class to its
 * accessor. process gathers the annotated methods of a round, grouped by declaring class and keyed
 * by event name plus thread interface. It then writes each accessor, extending the accessor of the
 * nearest annotated superclass, and registers it in the map. The map source is written last and
 * chains to the root package's map. Code templates carry "|" margins that writeClassFileIfNotExist
 * strips with trimMargin.
 */
package ly.img.android.processor

import com.sun.source.util.Trees
import java.io.IOException
import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.Messager
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.TypeElement
import javax.lang.model.util.ElementFilter
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.processor.StateEventsProcessor.Companion.EVENT_INTERFACES_PACKAGE
import ly.img.android.processor.StateEventsProcessor.Companion.EVENT_INTERFACES_PREFIX
import ly.img.android.processor.StateEventsProcessor.Companion.findImglyMainPackageNames
import ly.img.android.processor.StateEventsProcessor.Companion.getMainPackage
import ly.img.android.processor.StateEventsProcessor.Companion.saveImglyMainPackageName
import ly.img.android.processor.StateEventsProcessor.Companion.searchClassSource
import ly.img.android.processor.ThreadType.MainThread
import ly.img.android.processor.ThreadType.Synchrony
import ly.img.android.processor.ThreadType.WorkerThread

/**
 * Only OnEvent is claimed, and the processor declares Java 8 as its source level.
 */
@SupportedSourceVersion( SourceVersion.RELEASE_8 )
@SupportedAnnotationTypes( "ly.img.android.pesdk.annotations.OnEvent" )
class OnEventsProcessor : AbstractProcessor() {

  companion object {
    /**
     * Base class for accessors whose declaring class has no superclass with OnEvent methods.
     */
    const val EVENT_SET_MASTER_CLASS = "ly.img.android.pesdk.backend.model.state.manager.\$EventSet"
    /**
     * Every module's map class uses this same simple name, so module maps can be found and chained
     * by package.
     */
    const val EVENT_ACCESSOR_MAP_CLASS_NAME = "\$EventAccessorMap"
    /**
     * Package of the root map; maps in any other package reuse its HashMap instead of creating
     * their own.
     */
    private const val EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE = "ly.img.android.events"

    fun createAccessorMapSource(modulePackages: ArrayList<String>?,processingEnv: ProcessingEnvironment?, mainPackage: String, classAccessorMapPuts: String, roundEnvironment: RoundEnvironment): String {
      val packagePath = "$mainPackage.events"
      val superAccessorMap = if (packagePath == EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE) "new HashMap<>();\n"
      else
        EVENT_ACCESSOR_MAP_SUPER_CLASS_PACKAGE + "." + EVENT_ACCESSOR_MAP_CLASS_NAME + ".classAccessorsMap;\n"

      // Finds the other modules' accessor map classes, so their static initializers can be
      // triggered below.
      val eventAccessorClasses = searchClassSource(modulePackages!!, processingEnv, roundEnvironment, "events", EVENT_ACCESSOR_MAP_CLASS_NAME)

      // The static block reads size() from each other module's map, which forces that class to
      // initialize and run its own puts, and then adds this round's puts.
      return """
            |package $packagePath;
            |import java.util.HashMap;
            |@SuppressWarnings("deprecation")
            |@ly.img.android.pesdk.annotations.EventDispatcher
            |public final class $EVENT_ACCESSOR_MAP_CLASS_NAME {
            |    public static final HashMap<Class<?>, Class<?>> classAccessorsMap = $superAccessorMap
            |    static {
            ${eventAccessorClasses.joinToString("") {
        """
            |            $it.classAccessorsMap.size();
                """
        }} 
            |       $classAccessorMapPuts  
            |    
            |    }
            |}
            |"""

    }
  }

  /**
   * Set only in init, so process and createAccessorMap must not run before init.
   */
  private lateinit var processingEnvCache: ProcessingEnvironment
  private var filer: Filer? = null
  private var trees: Trees? = null
  private var messager: Messager? = null
  /**
   * Replaced at the start of every round by the package names found for the current main package.
   */
  private var modulePackages = arrayListOf<String>()

  /**
   * Caches the Filer, the Messager and the compiler Trees helper that the tree scanners below
   * need.
   */
  @Synchronized
  override fun init(processingEnv: ProcessingEnvironment) {
    super.init(processingEnv)
    processingEnvCache = processingEnv
    messager = processingEnv.messager
    filer = processingEnv.filer
    trees = Trees.instance(processingEnv)
  }

  /**
   * Reports the Gradle aggregating option name as supported.
   */
  override fun getSupportedOptions(): Set<String> {
    return setOf("org.gradle.annotation.processing.aggregating")
  }

  /**
   * One bucket per event key. It holds the generated method name and the Java statements appended
   * for each annotated method that reacts to that key.
   */
  private class AccessorValues {
    internal var methodName: String = ""
    internal var methodSource: String = ""
  }

  /**
   * The first recognized androidx thread annotation wins. UiThread and MainThread both map to
   * MainThread, and a method with none of them defaults to Synchrony.
   */
  internal fun getElementThreadTypeByAnnotation(elem: Element): ThreadType {
    for (annotationMirror in elem.annotationMirrors) {
      when (annotationMirror.annotationType.toString()) {
        "androidx.annotation.UiThread" -> return MainThread
        "androidx.annotation.WorkerThread" -> return WorkerThread
        "androidx.annotation.MainThread" -> return MainThread
        "androidx.annotation.AnyThread" -> return Synchrony
      }
    }
    return Synchrony
  }

  override fun process(set: MutableSet<out TypeElement>, roundEnvironment: RoundEnvironment): Boolean {
    // Without a main package nothing is generated, and returning false leaves the annotation
    // unclaimed.
    val mainPackage = getMainPackage(roundEnvironment) ?: return false

    // Records this main package if it is not yet among the known module packages.
    modulePackages = findImglyMainPackageNames(processingEnvCache, mainPackage)
    if (!modulePackages.contains(mainPackage)) {
      saveImglyMainPackageName(mainPackage)
    }

    // extendList maps a declaring class to its annotated superclass (or null), accessorExtendList
    // maps it to the accessor's superclass, and accessorMap maps it to its event buckets.
    val extendList = HashMap<String, String?>()
    val accessorExtendList = HashMap<String, String>()
    val accessorMap = HashMap<String, HashMap<String, AccessorValues>>()

    // Non-method elements carrying OnEvent are ignored.
    for (elem in ElementFilter.methodsIn(roundEnvironment.getElementsAnnotatedWith(OnEvent::class.java))) {
      val holderType = elem.enclosingElement as TypeElement
      val declaringClass = holderType.qualifiedName.toString()

      // The superclass scan runs once per declaring class; later methods of the same class reuse
      // the cached result.
      if (accessorExtendList[declaringClass] == null) {
        val superName = parseSuperClassWithOnEventAnnotations(holderType)
        // Example: superName "com.x.Base" gives "com.x.$Base_EventAccessor". No annotated
        // superclass gives EVENT_SET_MASTER_CLASS.
        val accessorSuperName = if (superName == null) EVENT_SET_MASTER_CLASS
        else parsePackageName(superName) + ".\$" + parseClassName(superName) + "_EventAccessor"

        accessorExtendList[declaringClass] = accessorSuperName
        extendList[declaringClass] = superName
      }

      val threadType = getElementThreadTypeByAnnotation(elem)
      val accessorValuesMap = accessorMap.getOrPut(declaringClass) { HashMap() }

      val config = Config(elem)
      // Each parameter is supplied by getStateModel with its declared type's class. For example,
      // method m(A a, B b) becomes "object.m(getStateModel(A.class), getStateModel(B.class));".
      var methodCall = "object.${elem.simpleName}(${elem.parameters.joinToString(", ") { "getStateModel(" + it.asType() + ".class)" }});"

      // A delayed method gets a TimeOutObject field in the "Variables" bucket whose callback makes
      // the real call. The event call then only restarts the timeout. Example: delay 200 on method
      // onX yields "onX.setTimeOut(200, object);".
      if (config.triggerDelay > 0) {
        val classValues = accessorValuesMap["Variables"] ?: AccessorValues()
        classValues.methodSource +=
            "  \n" +
            "                |    private TimeOutObject<$declaringClass> ${elem.simpleName} = new TimeOutObject<$declaringClass>().setCallback(new TimeOutObject.Callback<$declaringClass>() {\n" +
            "                |        @Override\n" +
            "                |        public void onTimeOut($declaringClass object) {\n" +
            "                |            $methodCall" +
            "    \n" +
            "                |        }\n" +
            "                |      });\n" +
            "                "
        methodCall =
            "\n" +
            "                |    ${elem.simpleName}.setTimeOut(${config.triggerDelay}, object);\n" +
            "                "
        accessorValuesMap["Variables"] = classValues
      }

      val revertEvents = HashSet<String>()

      // Key is event plus thread interface name. Event "A.B" gets key "A.B.<interfaceName>" and
      // method "$callEvent_A_B<suffixName>". Methods sharing a key append to the same bucket, so
      // they run in processing order.
      for (event in config.eventNames) {
        val accessorValues = accessorValuesMap.getOrPut("$event.${threadType.interfaceName}") { AccessorValues() }
        accessorValues.methodName = "\$callEvent_" + event.replace('.', '_') + threadType.suffixName
        // The generated method receives isRevert; with ignoreReverts the call is skipped for
        // reverts.
        if (config.ignoreReverts) {
          accessorValues.methodSource += "if (!isRevert) {\n" +
              "    $methodCall}\n"
        } else {
          accessorValues.methodSource += methodCall
        }
      }


      // Created for every class even without doInitCall, so the add() template always finds this
      // bucket.
      val initEventValues = accessorValuesMap.getOrPut("initCalls") { AccessorValues() }

      if (config.doInitCall) {
        val events = config.eventNames
        if (events.isNotEmpty()) {
          // Emits a condition ORing initStates.contains(...) over all event names, so the call
          // runs once if any listed state is initial.
          initEventValues.methodSource +=
              "\n                |        if (${events.joinToString(" || ") { "initStates.contains(\"$it\")" }}) {\n                " +
              when (threadType) {
                // MainThread methods are posted through ThreadUtils.runOnMainThread; Synchrony and
                // WorkerThread methods are called inline within add().
                MainThread ->
                  "\n" +
                  "                |            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {\n" +
                  "                |                @Override public void run() {\n" +
                  "                |                    $methodCall" +
                  "      \n" +
                  "                |                }\n" +
                  "                |            });\n" +
                  "                "
                Synchrony, WorkerThread ->
                  "\n" +
                  "                |            " +
                  methodCall +
                  "\n" +
                  "                "
              } +
              "\n                |        }"
        }
      }

      revertEvents.forEach { event ->
        val accessorValues = accessorValuesMap.getOrPut("$event.${Synchrony.interfaceName}") { AccessorValues() }
        accessorValues.methodName = "\$callEvent_" + event.substringBefore(".").replace('.', '_') + Synchrony.suffixName
        accessorValues.methodSource += methodCall
      }
    }

    // Filled inside the write block, so only accessors whose source file was actually created get
    // registered in the map.
    var classAccessorMapPuts = ""

    for ((declaringClass, accessorValuesMap) in accessorMap) {
      val packageName = parsePackageName(declaringClass)
      val className = parseClassName(declaringClass)
      // Example: "com.x.Foo" gives package "com.x" and accessor "com.x.$Foo_EventAccessor".
      val accessorClassName = "\$${className}_EventAccessor"

      val extendsFrom = extendList[declaringClass]
      val accessorExtendsFrom = accessorExtendList[declaringClass]!!

      writeClassFileIfNotExist("$packageName.$accessorClassName") {
        // "initCalls" and "Variables" are bookkeeping buckets, not events.
        val accessorEvents = accessorValuesMap.keys.filter { it != "initCalls" && it != "Variables" }

        // Maps event keys already handled by an ancestor to that ancestor's name. The chain is
        // walked nearest first and later puts overwrite, so the most distant ancestor declaring a
        // key is kept.
        val alreadyImplementedEvents = LinkedHashMap<String, String>()
        val superClasses = arrayListOf<TypeElement>()
        if (extendsFrom != null) {
          // Climbs the superclass chain from the annotated superclass. It stops at
          // java.lang.Object, at a class whose superclass resolves to itself, or when no
          // TypeElement is found.
          var superClass: TypeElement? = processingEnv.elementUtils.getTypeElement(extendsFrom)
          while (superClass != null) {
            superClasses.add(superClass)
            val nextSuperClass: TypeElement? = superClass.superclass?.let { processingEnv.typeUtils.asElement(it) } as? TypeElement
            if (nextSuperClass?.qualifiedName.toString() == Object::class.java.name)
              break
            if (nextSuperClass?.qualifiedName.toString() == superClass.qualifiedName.toString())
              break
            superClass = nextSuperClass
          }

          for (superType in superClasses) {
            superType.enclosedElements?.forEach { element ->
              val annotation = element.getAnnotation(OnEvent::class.java)
              if (annotation != null) {
                val threadType = getElementThreadTypeByAnnotation(element)
                val objectType = superType.qualifiedName.toString()
                annotation.value.forEach {
                  val key = "$it.${threadType.interfaceName}"
                  alreadyImplementedEvents[key] = objectType
                }
              }
            }
          }
        }

        // Events not inherited must be declared as new interfaces; inherited ones are only
        // overridden.
        val remainingEvents = accessorEvents.filter { !alreadyImplementedEvents.keys.contains(it) }

        // Example: key "A.B.<interfaceName>" becomes
        // "<EVENT_INTERFACES_PACKAGE>.<EVENT_INTERFACES_PREFIX>A_B.<interfaceName><Foo>".
        val interfacesSource = if (remainingEvents.isEmpty()) "" else
          "implements\n" + remainingEvents.joinToString(",\n") {
            "$EVENT_INTERFACES_PACKAGE.$EVENT_INTERFACES_PREFIX" + it.substringBeforeLast('.').replace('.', '_') + '.' + it.substringAfterLast('.') + "<$className>"
          }

        // The template emits one String[] per thread type listing the event names whose key ends
        // with that type's interface name. Inherited keys get an override that calls super with
        // the ancestor-typed object and then casts it; other keys get a fresh method taking the
        // declaring class directly.
        classAccessorMapPuts += "    classAccessorsMap.put(${declaringClass}.class, $packageName.$accessorClassName.class);\n"
        """
                |package $packageName;
                |import ly.img.android.pesdk.utils.ThreadUtils;
                |import ly.img.android.pesdk.utils.TimeOutObject;
                |@Deprecated
                |public class $accessorClassName extends $accessorExtendsFrom $interfacesSource {
                
                ${ThreadType.values().joinToString("") { type ->
          """
                |    private static final String[] ${type.id}EventNames = new String[] {
                    ${accessorEvents.filter { it.endsWith(".${type.interfaceName}") }.joinToString(",\n") { "|        \"${it.substringBeforeLast(".")}\"" }}
                |    }; """
        }
        }
                |
                |    @Override
                |    public synchronized void add(final Object rawObject) {
                |        final $className object = ($className) rawObject;
                |        super.add(object);
                |        ${accessorValuesMap["initCalls"]?.methodSource}  
                |    }
                |    
                |    ${accessorValuesMap["Variables"]?.methodSource ?: ""}
                |
                |    @Override public String[] getSynchronyEventNames() {
                |        return ${Synchrony.id}EventNames;
                |    }
                |
                |    @Override public String[] getMainThreadEventNames() {
                |        return ${MainThread.id}EventNames;
                |    }
                |
                |    @Override public String[] getWorkerThreadEventNames() {
                |        return ${WorkerThread.id}EventNames;
                |    }
                |
                ${accessorValuesMap.entries.
                filter { it.key != "initCalls" && it.key != "Variables" && alreadyImplementedEvents.keys.contains(it.key) }.
                joinToString("") { (key, value) ->
                  "\n" +
                  "                |    @Override\n" +
                  "                |    public void ${value.methodName}(${alreadyImplementedEvents[key]} superObject, boolean isRevert) {\n" +
                  "                |        super." +
                  value.methodName +
                  "(superObject, isRevert);\n" +
                  "                |        $className object = ($className) superObject;\n" +
                  "                |        ${value.methodSource}\n" +
                  "                |    }\n" +
                  "                |        \n" +
                  "                     "
                }
                }
                ${accessorValuesMap.entries.
                    filter { it.key != "initCalls" && it.key != "Variables" && !alreadyImplementedEvents.keys.contains(it.key) }.
                    joinToString("") { (_, value) ->
                      "\n" +
                      "                |    @Override\n" +
                      "                |    public void ${value.methodName}($className object, boolean isRevert) {\n" +
                      "                |        ${value.methodSource}\n" +
                      "                |    }\n" +
                      "                |        \n" +
                      "                     "
                    }
                }  
                |}
                |"""
      }
    }

    // Runs after every accessor is written, so the map receives all puts collected this round.
    createAccessorMap(mainPackage, classAccessorMapPuts, roundEnvironment)

    // Claims the OnEvent annotation so no other processor handles it.
    return true
  }

  /**
   * block() is evaluated only after createSourceFile succeeds. A name already created in this run
   * makes the Filer throw an IOException, which is printed, and the first file stands.
   */
  private fun writeClassFileIfNotExist(className: String, block: () -> String) {
    try {
      val source = filer!!.createSourceFile(className)
      source.delete()
      val writer = source.openWriter()
      writer.write(block().trimMargin())
      writer.flush()
      writer.close()
    } catch (e: IOException) {
      e.printStackTrace()
    }
  }

  private fun createAccessorMap(mainPackage: String, classAccessorMapPuts: String, roundEnvironment: RoundEnvironment) {
    // Writes the map as "<mainPackage>.events.$EventAccessorMap".
    writeClassFileIfNotExist("$mainPackage.events.$EVENT_ACCESSOR_MAP_CLASS_NAME") {
      createAccessorMapSource(modulePackages,processingEnvCache, mainPackage, classAccessorMapPuts, roundEnvironment)

    }
  }

  /**
   * Takes the last dot segment, then drops anything up to the first "$": "com.x.Foo" gives "Foo"
   * and "com.x.Outer$In" gives "In".
   */
  private fun parseClassName(classPath: String): String {
    val pack = classPath.split(".").dropLastWhile { it.isEmpty() }
    val className = pack[pack.size - 1]
    return className.substringAfter("$")
  }

  /**
   * Joins all but the last dot segment: "com.x.Foo" gives "com.x", and a name without dots gives
   * "".
   */
  private fun parsePackageName(classPath: String): String {
    val pack = classPath.split(".").dropLastWhile { it.isEmpty() }
    var packageName = ""
    (0 until pack.size - 1).forEach { i -> packageName += if (i == 0) pack[i] else "." + pack[i] }
    return packageName
  }

  private fun parseOnEventAnnotationNames(executableElement: ExecutableElement): List<String> {
    val codeScanner = OnEventAnnotationTreeScanner()
    val trees = this.trees!!
    codeScanner.scan(trees.getPath(executableElement), trees)

    return codeScanner.events.filter { it.isNotBlank() }
  }

  /**
   * Walks the class's source tree with SuperClassTreeScanner and returns the name it reports, or
   * null when it reports none.
   */
  private fun parseSuperClassWithOnEventAnnotations(typeElement: Element): String? {
    val codeScanner = SuperClassTreeScanner()
    val trees = this.trees!!
    codeScanner.scan(trees.getPath(typeElement), trees)

    return codeScanner.superClassWithOnEventAnnotations
  }

  /**
   * Copies the OnEvent attributes of one method into mutable fields read while building that
   * method's accessor code.
   */
  inner class Config(element: ExecutableElement) {
    var triggerDelay: Int
    var doInitCall: Boolean

    var eventNames: List<String>

    var ignoreReverts: Boolean

    init {
      val onEvent = element.getAnnotation(OnEvent::class.java)

      eventNames = arrayListOf(*onEvent.value)
      doInitCall = onEvent.doInitCall
      triggerDelay = onEvent.triggerDelay

      ignoreReverts = onEvent.ignoreReverts
    }
  }
}
