// Stand-in of the runtime library: what the generated $EventCall_<event> classes implement.
package ly.img.android.pesdk.backend.model;

public interface EventCall {
    void call(EventSetInterface eventSet, boolean isRevert);

    void callInMainThread(EventSetInterface eventSet, boolean isRevert);

    void callOnWorkerThread(EventSetInterface eventSet, boolean isRevert);
}
