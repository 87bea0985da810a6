// Stand-in of the runtime library: its BuildConfig names ly.img.android as the module's main package,
// so that the processors write the root ly.img.android.events.$EventAccessorMap and IMGLYEvents.
package ly.img.android;

public final class BuildConfig {
}
