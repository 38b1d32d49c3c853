// Renderer stand-in (test scope): replaces the framework's com.google.android.gles_jni.EGLContextImpl, which EGL10's
// constants build; getGL() hands out the stand-in GL (FakeGl) instead of the native GLImpl.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.FakeGl;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Calls FakeGl.create() on every call, while the framework class returns the GLImpl it
        // built in its constructor.
        return FakeGl.create();
    }
}
