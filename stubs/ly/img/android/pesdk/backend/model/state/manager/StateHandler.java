// Stand-in of the runtime library: keeps one state model per class, creates the module's generated
// IMGLYEvents, registers objects with it and triggers events by id.
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashMap;

public class StateHandler implements SettingsHolderInterface {
    private final HashMap<Class<?>, Object> stateModels = new HashMap<>();
    private final ImglyEventDispatcher eventDispatcher;

    /** Creates mainPackage.IMGLYEvents by name and runs its init(...). */
    public StateHandler(String mainPackage) throws ReflectiveOperationException {
        eventDispatcher = (ImglyEventDispatcher) Class.forName(mainPackage + ".IMGLYEvents")
            .getConstructor(StateHandler.class)
            .newInstance(this);
        eventDispatcher.init(this);
    }

    @Override
    public synchronized <T> T getStateModel(Class<T> stateClass) {
        Object stateModel = stateModels.get(stateClass);
        if (stateModel == null) {
            try {
                stateModel = stateClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            stateModels.put(stateClass, stateModel);
        }
        return stateClass.cast(stateModel);
    }

    /** Registers the handlers of object; a doInitCall handler runs now for an event triggered before. */
    public void register(Object object) {
        eventDispatcher.register(object);
    }

    public void triggerEvent(String event, boolean isRevert) {
        eventDispatcher.trigger(event, isRevert);
    }
}
