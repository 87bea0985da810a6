// Stand-in of the runtime library: the base of every generated event accessor. One instance per
// accessor class and StateHandler holds the registered objects of that class.
package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public abstract class $EventSet implements EventSetInterface {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ArrayList<Object> objects = new ArrayList<>();
    private StateHandler stateHandler;
    /** The events that this accessor and the accessors it extends handle, by thread; set by attach. */
    Set<String> synchronyEvents;
    Set<String> mainThreadEvents;
    Set<String> workerThreadEvents;

    /** The events triggered so far, for the init calls of add. */
    protected Set<String> initStates = Collections.emptySet();

    void attach(StateHandler stateHandler, Set<String> initStates) {
        this.stateHandler = stateHandler;
        this.initStates = initStates;
        synchronyEvents = collectEventNames("getSynchronyEventNames");
        mainThreadEvents = collectEventNames("getMainThreadEventNames");
        workerThreadEvents = collectEventNames("getWorkerThreadEventNames");
    }

    public synchronized void add(Object object) {
        lock.writeLock().lock();
        try {
            objects.add(object);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Object get(int index) {
        return index < objects.size() ? objects.get(index) : null;
    }

    @Override
    public boolean readLock() {
        lock.readLock().lock();
        return true;
    }

    @Override
    public void readUnlock() {
        lock.readLock().unlock();
    }

    protected <T> T getStateModel(Class<T> stateClass) {
        return stateHandler.getStateModel(stateClass);
    }

    public abstract String[] getSynchronyEventNames();

    public abstract String[] getMainThreadEventNames();

    public abstract String[] getWorkerThreadEventNames();

    /**
     * The names that the given getter returns in this accessor and in each accessor it extends, as
     * each accessor's getter returns its own events only.
     */
    private Set<String> collectEventNames(String getter) {
        HashSet<String> names = new HashSet<>();
        for (Class<?> type = getClass(); type != $EventSet.class; type = type.getSuperclass()) {
            try {
                String[] own = (String[]) MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                    .findSpecial(type, getter, MethodType.methodType(String[].class), type)
                    .invoke(this);
                Collections.addAll(names, own);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        return names;
    }
}
