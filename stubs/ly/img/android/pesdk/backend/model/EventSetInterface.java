// Stand-in of the runtime library: the registered objects of one event accessor, read under a lock.
package ly.img.android.pesdk.backend.model;

public interface EventSetInterface {
    boolean readLock();

    /** The object at index, or null past the last one. */
    Object get(int index);

    void readUnlock();
}
