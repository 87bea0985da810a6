// Stand-in of the runtime library: the base of the generated IMGLYEvents. It hands each registered
// object to the event set of its accessor class and calls the handlers of each triggered event.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import ly.img.android.pesdk.annotations.EventDispatcher;
import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.utils.ThreadUtils;

@EventDispatcher
public abstract class ImglyEventDispatcher {
    /** Filled by the static block of each generated $EventCall_<event> class, keyed by event id. */
    public static final Map<String, EventCall> eventInterfaces = new ConcurrentHashMap<>();

    private final StateHandler stateHandler;
    private final Map<Class<?>, $EventSet> eventSets = new LinkedHashMap<>();
    private final Set<String> triggeredEvents = ConcurrentHashMap.newKeySet();

    public ImglyEventDispatcher(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /** The accessor class of object's class or of its nearest superclass that has one, else null. */
    protected abstract Class<?> getEventSetClass(Object object);

    public abstract void init(SettingsHolderInterface settingsHolder);

    void register(Object object) {
        Class<?> eventSetClass = getEventSetClass(object);
        if (eventSetClass == null) {
            return;
        }
        $EventSet eventSet;
        synchronized (eventSets) {
            eventSet = eventSets.get(eventSetClass);
            if (eventSet == null) {
                try {
                    eventSet = ($EventSet) eventSetClass.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                eventSet.attach(stateHandler, triggeredEvents);
                eventSets.put(eventSetClass, eventSet);
            }
        }
        eventSet.add(object);
    }

    void trigger(String event, boolean isRevert) {
        triggeredEvents.add(event);
        EventCall eventCall = getEventCall(event);
        if (eventCall == null) {
            return;
        }
        ArrayList<$EventSet> sets;
        synchronized (eventSets) {
            sets = new ArrayList<>(eventSets.values());
        }
        for ($EventSet eventSet : sets) {
            if (eventSet.synchronyEvents.contains(event)) {
                eventCall.call(eventSet, isRevert);
            }
            if (eventSet.mainThreadEvents.contains(event)) {
                ThreadUtils.runOnMainThread(() -> eventCall.callInMainThread(eventSet, isRevert));
            }
            if (eventSet.workerThreadEvents.contains(event)) {
                ThreadUtils.runOnWorkerThread(() -> eventCall.callOnWorkerThread(eventSet, isRevert));
            }
        }
    }

    /** Loads the event's $EventCall class, whose static block registers it, when it is not known yet. */
    private EventCall getEventCall(String event) {
        if (!eventInterfaces.containsKey(event)) {
            try {
                Class.forName("ly.img.android.events.$EventCall_" + event.replace('.', '_'), true, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return eventInterfaces.get(event);
    }
}
