// Renderer stand-in (test scope): replaces the framework's javax.microedition.khronos.egl.EGLContext, whose static
// EGLImpl needs native code that Robolectric does not have. getEGL() hands out the stand-in EGL10 (FakeEgl10).
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new FakeEgl10();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
