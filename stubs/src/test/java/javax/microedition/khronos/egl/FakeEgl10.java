// Renderer stand-in (test scope): stands in for the framework's EGLImpl (EGL 1.0), which needs native code. Every
// call succeeds but the next `refused` makes-current of a window surface (a test sets it for a window that is not
// ready yet); `live` counts the contexts and window surfaces not yet destroyed. A context made here hands out the
// stand-in GL (see EGLContextImpl and FakeGl). It sits in javax, as FakeGl does, because Robolectric loads javax
// once, outside its sandbox, for the framework and the tests alike.
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

public class FakeEgl10 implements EGL10 {
    public static int refused;
    public static int live;

    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] num) {
        // Only num[0] is set; configs is left as passed, so its entries stay null, whereas real
        // EGL writes the matching configs into it.
        num[0] = 1;
        return true;
    }
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return true; }
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
        live++;
        return new EGLContextImpl(1);
    }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return new EGLSurfaceImpl(1); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) {
        return new EGLSurfaceImpl(1);
    }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
        live++;
        return new EGLSurfaceImpl(1);
    }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { live--; return true; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { live--; return true; }
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attrib, int[] value) { return true; }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] num) { return true; }
    /**
     * Always no context, even after eglMakeCurrent succeeds; real EGL returns the context made
     * current on this thread.
     */
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return new EGLDisplayImpl(1); }
    /**
     * Success even after a refused eglMakeCurrent, where real EGL would report the failure's error
     * code.
     */
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay d, int[] version) { return true; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
        if (draw != EGL_NO_SURFACE && refused > 0) {
            refused--;
            return false;
        }
        return true;
    }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attrib, int[] value) { return true; }
    public String eglQueryString(EGLDisplay d, int name) { return ""; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attrib, int[] value) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglTerminate(EGLDisplay d) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
