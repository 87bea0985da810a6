package ly.img.android.processor

/**
 * The thread an event handler runs on. id prefixes the generated "<id>EventNames" fields,
 * interfaceName names the nested interface of each $EventCall_<event> class, and suffixName ends
 * the generated $callEvent_<event> method names.
 */
enum class ThreadType(val id: String, val interfaceName: String, val suffixName: String) {
    MainThread("mainThread", "MainThreadCall", "_MainThread"),
    WorkerThread("workerThread", "WorkerThreadCall", "_WorkerThread"),
    Synchrony("synchrony", "SynchronyCall", "_Synchrony")
}
