// Stand-in of the runtime library: imported by the generated IMGLYEvents, which uses none of it.
package ly.img.android.pesdk.utils;

public class CallSet {
}
