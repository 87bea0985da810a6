// Stand-in of the runtime library: what the generated init(...) hands to each module's INIT class.
package ly.img.android.pesdk.backend.model.state.manager;

public interface SettingsHolderInterface {
    <T> T getStateModel(Class<T> stateClass);
}
