package ly.img.android.processor

import com.sun.source.util.JavacTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import javax.tools.DiagnosticCollector
import javax.tools.JavaFileObject
import javax.tools.ToolProvider
import ly.img.android.pesdk.annotations.OnEvent
import org.junit.Assert.assertTrue

/**
 * Compiles Java modules in-process with the processors found, as javac finds them, through the
 * service file on the processor path, and runs what it compiled.
 */
object Javac {
    private val root = File("target/javac")
    private val processorPath = listOf(jarOf(OnEventsProcessor::class.java), jarOf(KotlinVersion::class.java))
    private val libraries = listOf(jarOf(OnEvent::class.java), jarOf(androidx.annotation.Keep::class.java), jarOf(android.util.Log::class.java))

    private fun jarOf(type: Class<*>) = File(type.protectionDomain.codeSource.location.toURI())

    /** The processors read and append to build/pesdk/ly.img.modules in the working directory. */
    fun cleanModuleList() {
        File("build/pesdk").deleteRecursively()
    }

    fun moduleList() = File("build/pesdk/ly.img.modules").readLines()

    /** Writes sources, given by path, into a module folder named name and returns it. */
    fun sources(name: String, files: Map<String, String>) = File(root, "$name/src").also { dir ->
        dir.deleteRecursively()
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent()) }
    }

    /** Compiles every Java file under sourceDir into target/javac/<name>/classes and returns that. */
    fun compile(name: String, sourceDir: File, classPath: List<File> = emptyList(), vararg options: String): File {
        val classes = File(root, "$name/classes").apply { deleteRecursively(); mkdirs() }
        val generated = generated(name).apply { deleteRecursively(); mkdirs() }
        val compiler = ToolProvider.getSystemJavaCompiler()
        val diagnostics = DiagnosticCollector<JavaFileObject>()
        val files = compiler.getStandardFileManager(null, null, null)
            .getJavaFileObjectsFromFiles(sourceDir.walk().filter { it.name.endsWith(".java") }.toList())
        val ok = compiler.getTask(null, null, diagnostics, listOf(
            "-processorpath", processorPath.joinToString(File.pathSeparator),
            "-cp", (libraries + classPath).joinToString(File.pathSeparator),
            "-d", classes.path, "-s", generated.path, *options
        ), null, files).call()
        assertTrue(diagnostics.diagnostics.joinToString("\n"), ok)
        return classes
    }

    /** A javac task over one source file, without processors, for the tests to parse and analyze. */
    fun task(file: File) = ToolProvider.getSystemJavaCompiler().let { compiler ->
        val files = compiler.getStandardFileManager(null, null, null).getJavaFileObjects(file)
        compiler.getTask(null, null, null, listOf("-proc:none", "-cp", libraries.joinToString(File.pathSeparator)), null, files) as JavacTask
    }

    fun generated(name: String) = File(root, "$name/generated")

    fun generatedSource(name: String, path: String) = File(generated(name), path).readText()

    /** Runs mainClass from the given class folders in a class loader of their own; returns what it printed. */
    fun run(mainClass: String, classes: List<File>): String {
        val out = ByteArrayOutputStream()
        val systemOut = System.out
        URLClassLoader((classes + libraries).map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
            System.setOut(PrintStream(out, true))
            try {
                loader.loadClass(mainClass).getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
            } finally {
                System.setOut(systemOut)
            }
        }
        return out.toString()
    }
}
