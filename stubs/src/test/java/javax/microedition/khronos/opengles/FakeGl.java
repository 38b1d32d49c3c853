// Renderer stand-in (test scope): stands in for the framework's GLImpl (OpenGL ES 1.x), which needs a native context.
// One object implements GL10, GL11 and GL11Ext (TextRenderer casts to all three). Every call does nothing and returns
// 0, false or null, except that glGenTextures hands out non-zero ids and the draw calls are counted in draws (one
// counter for the app and the tests: Robolectric loads javax outside its sandbox).
package javax.microedition.khronos.opengles;

import java.lang.reflect.Proxy;

public final class FakeGl {
    /** glDrawArrays and glDrawTexfOES calls so far. */
    public static int draws;
    /** The last texture id handed out. */
    public static int lastTexture;

    private FakeGl() {}

    public static GL create() {
        return (GL) Proxy.newProxyInstance(FakeGl.class.getClassLoader(),
                new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "glGenTextures":
                        // The IntBuffer overload gets no ids here, whereas the real glGenTextures
                        // fills the buffer.
                        if (args[1] instanceof int[]) {
                            for (int i = 0; i < (int) args[0]; i++) {
                                ((int[]) args[1])[(int) args[2] + i] = ++lastTexture;
                            }
                        }
                        break;
                    case "glDrawArrays":
                    case "glDrawTexfOES":
                        draws++;
                        break;
                    }
                    Class<?> r = m.getReturnType();
                    // glGetString gives null here, where a real context returns the vendor,
                    // renderer or version string.
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
                });
    }
}
