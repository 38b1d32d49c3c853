/*
 * Runs a game loop on its own thread, which owns an OpenGL ES 1.x context on this surface view.
 * Subclasses supply asset loading and the per-frame hooks. run calls them in the order gameBefore,
 * gameMath, gamePaint, gameAfter and endFrame, then draws debug overlays, steps music fades, paces
 * the frame, can capture pixels, and swaps buffers. Surface callbacks and touch events arrive on
 * the UI thread and only set flags or feed the gesture tracker. The loop reads those flags to tear
 * down and rebuild EGL and resources across pause, lock screen and resume, and on quit it releases
 * everything and kills the process.
 */
package app.anim;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * initEgl casts this context to GameActivity to publish the gesture tracker as its playfield,
     * so the view must be built with that activity.
     */
    public Context context;
    public EGL10 egl;
    public EGLContext eglContext;
    public EGLDisplay eglDisplay;
    public EGLSurface eglSurface;
    /**
     * When fixedWidth is above zero, surfaceChanged records these two values instead of the size
     * the holder reports; the constructor sets both to 0, which keeps the holder's size.
     */
    public int fixedHeight;
    public int fixedWidth;
    /**
     * Frames counted since the last rate sample; it is reset, together with fpsTimeAccum, every 10
     * frames.
     */
    public int frameCounter;
    /**
     * Milliseconds per frame, 1000 / targetFps by integer division (30 fps gives 33), or 50 when
     * targetFps is zero or negative.
     */
    public int frameIntervalMs;
    public TextRenderer graphics;
    public GestureTracker gameSystem;
    public SurfaceHolder holder;
    public SoundPlayer audio;
    public Thread thread;
    /**
     * Loop condition of run; requestStop clears it, and the thread leaves the loop after finishing
     * its current pass.
     */
    public boolean running;
    public int targetFps;
    /**
     * Logical size that the projection maps onto the surface and that touch coordinates are
     * converted into.
     */
    public int designWidth;
    public int designHeight;
    /**
     * Makes run call releaseOnQuit and kill the process after its loop, instead of just returning.
     */
    public boolean quitRequested;
    /**
     * Guards loadAssets so that it runs once for the life of the view, while loadResources runs
     * after each EGL recreation.
     */
    public boolean resourcesLoaded;
    /**
     * Written by surfaceChanged on the UI thread; the loop rebuilds the projection from these on
     * the next normal frame while sizeChanged is true, then clears it.
     */
    public int viewWidth;
    public int viewHeight;
    public boolean sizeChanged;
    /**
     * Set once initEgl has created graphics, gameSystem and audio; later EGL recreations keep
     * those objects and only hand them the new GL interface.
     */
    public boolean glInitialized;
    /**
     * Three capture slots; a capture writes to the slot at captureIndex, replacing any bitmap
     * already there.
     */
    public Bitmap[] screenshots;
    public int captureIndex;
    /**
     * Set this after the rectangle fields. The next normal frame reads that rectangle before the
     * swap and clears the flag. The rectangle is in GL window coordinates, where y counts up from
     * the bottom of the surface.
     */
    public boolean captureRequested;
    public int captureX;
    public int captureY;
    public int captureWidth;
    public int captureHeight;
    public LogBuffer log;
    /**
     * Set by the first surfaceCreated and never cleared by this class, so the game thread is
     * started at most once.
     */
    public boolean surfaceReady;
    /**
     * Set by surfaceDestroyed; the loop clears it when it destroys EGL.
     */
    public boolean paused;
    /**
     * True while resources are loaded for the current EGL context; a normal frame runs only when
     * this and eglReady are both true.
     */
    public boolean renderReady;
    /**
     * True while the EGL context and window surface exist and are current on the game thread;
     * initEgl clears it on failure.
     */
    public boolean eglReady;
    public long lastFrameTime;
    /**
     * While true, the loop unloads and idles as it does on the lock screen, and no resume step or
     * normal frame runs.
     */
    public boolean keyguardLocked;
    /**
     * Milliseconds summed over the frames counted in frameCounter.
     */
    public int fpsTimeAccum;

    /**
     * Registers the view as its holder's callback so that surfaceCreated starts the game thread;
     * no EGL or game object exists until that thread runs initEgl.
     */
    public GameSurfaceView(Context c, int fps, int dw, int dh) {
        super(c);
        fixedWidth = 0;
        fixedHeight = 0;
        quitRequested = false;
        resourcesLoaded = false;
        screenshots = new Bitmap[3];
        log = new LogBuffer();
        surfaceReady = false;
        paused = false;
        renderReady = false;
        eglReady = false;
        glInitialized = false;
        frameCounter = 0;
        fpsTimeAccum = 0;
        context = c;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(2);
        targetFps = fps;
        designWidth = dw;
        designHeight = dh;
        keyguardLocked = false;
    }

    /**
     * Called on the game thread with the context current, once for the life of the view, before
     * the first loadResources.
     */
    public abstract void loadAssets();
    /**
     * Called on the game thread after gameSystem.reuploadAll, at first start and after each
     * resume.
     */
    public abstract void loadResources();
    /**
     * Called on pause, on the lock screen and at thread exit, before releaseAudio and
     * gameSystem.releaseAll.
     */
    public abstract void unloadResources();
    /**
     * Called only from releaseOnQuit, before the tracker's cache nodes are released.
     */
    public abstract void releaseGame();
    /**
     * These four hooks run once per normal frame in this order, each inside its own exception
     * handler, so a failure in one is logged and the frame continues.
     */
    public abstract void gameBefore();
    public abstract void gameMath();
    public abstract void gamePaint();
    public abstract void gameAfter();
    /**
     * Runs after the four hooks and outside their exception handlers, before the debug overlays
     * are drawn.
     */
    public abstract void endFrame();

    // ゲーム処理で例外が発生した際に呼ばれるフック（処理なし）
    public final void onIdle() {}

    /**
     * These return null before the first successful initEgl and after releaseOnQuit.
     */
    public TextRenderer getGraphics() { return graphics; }
    public GestureTracker getGSystem() { return gameSystem; }
    public SoundPlayer getAudio() { return audio; }

    // ================================================================
    //  OpenGL ES 初期化
    // ================================================================

    public final void initEgl() {
        // Callers set eglReady to true before calling and treat false afterwards as failure. This
        // method only clears it, when the window surface cannot be created or made current, and
        // then it destroys the surface and context it made and returns before touching any GL
        // object.
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);

        // Asks for an RGB 5-6-5 colour buffer with a 16-bit depth buffer; eglChooseConfig is asked
        // for one match, and the first entry is used.
        int[] configAttribs = {
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(eglDisplay, configAttribs, configs, 1, numConfigs);
        EGLConfig config = configs[0];

        // With EGL_NO_CONTEXT as the share context, nothing is shared with an earlier context.
        eglContext = egl.eglCreateContext(eglDisplay, config, EGL10.EGL_NO_CONTEXT, null);
        EGLContext current = null;
        boolean surfaceCreated = true;
        try {
            // Creating the window surface can throw while the holder's surface is not ready; that
            // counts as failure, like a false eglMakeCurrent.
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, config, holder, null);
        } catch (Exception e) {
            surfaceCreated = false;
        }
        if (surfaceCreated && egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            current = eglContext;
        } else {
            if (surfaceCreated) {
                egl.eglDestroySurface(eglDisplay, eglSurface);
            }
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglReady = false;
        }

        if (current == null) {
            return;
        }

        // The GL interface of the context just made current, handed to the renderer and the
        // tracker below.
        GL10 gl = (GL10) current.getGL();

        // 初回のみ graphics / gameSystem / audio を生成
        if (!glInitialized) {
            graphics = new TextRenderer();
            gameSystem = new GestureTracker(context, targetFps);
            audio = new SoundPlayer(context, gameSystem);
            // The tracker's cache list starts empty, with head linked straight to tail, and a
            // separate pool of 768 spare nodes. releaseOnQuit walks this list from head to tail.
            GestureTracker system = gameSystem;
            CacheNode cacheHead = new CacheNode();
            system.head = cacheHead;
            CacheNode cacheTail = new CacheNode();
            system.tail = cacheTail;
            cacheHead.next = cacheTail;
            cacheHead.prev = null;
            cacheTail.next = null;
            cacheTail.prev = cacheHead;
            system.nodes = new CacheNode[768];
            for (int n = 0; n < 768; n++) {
                system.nodes[n] = new CacheNode();
            }
            ((GameActivity) context).playfield = gameSystem;
            glInitialized = true;
        }

        // gl を graphics / gameSystem に設定
        TextRenderer gr = graphics;
        // Runs on every successful call, giving the renderer the new GL interface, empty key and
        // slot lists and a freshly linked node chain.
        gr.gl = gl;
        gr.gameSystem = gameSystem;
        gr.keys = new ArrayList<>();
        gr.slots = new ArrayList<>();
        gr.lruHead = new CacheNode();
        gr.lruSentinel = new CacheNode();
        // nodes must hold at least GLYPH_CACHE_CAPACITY + 1 entries; each node records its own
        // index as its slot.
        for (int n = 0; n < gr.GLYPH_CACHE_CAPACITY + 1; n++) {
            gr.nodes[n] = new CacheNode();
            gr.nodes[n].slot = n;
        }
        // The chain runs lruHead, lruSentinel, then nodes 0 through capacity - 1. Example with
        // capacity 3: the loop for n = 1 and 2 links 0-1-2 and also points node 2 at node 3, so
        // the next step cuts node 2's next link and leaves node 3 outside the chain.
        CacheNode head = gr.lruHead;
        head.prev = null;
        CacheNode tail = gr.lruSentinel;
        head.next = tail;
        tail.prev = head;
        tail.next = gr.nodes[0];
        gr.nodes[0].prev = tail;
        for (int n = 1; n < gr.GLYPH_CACHE_CAPACITY; n++) {
            gr.nodes[n - 1].next = gr.nodes[n];
            gr.nodes[n].prev = gr.nodes[n - 1];
            gr.nodes[n].next = gr.nodes[n + 1];
            gr.nodes[n + 1].prev = gr.nodes[n];
        }
        gr.nodes[gr.GLYPH_CACHE_CAPACITY - 1].next = null;
        // The fill colour starts as opaque white in all four channels.
        for (int n = 0; n < 4; n++) {
            gr.fillColor[n] = 1.0F;
        }
        gr.transformed = false;
        gameSystem.gl = gl;
    }

    /**
     * Unbinds the context before destroying the surface and the context, then terminates the
     * display; callers clear eglReady themselves afterwards.
     */
    public final void destroyEgl() {
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
    }

    // ================================================================
    //  アンロード → GPU解放 → ゲーム終了
    // ================================================================

    public void requestStop() {
        // May be called from any thread. run finishes its current pass and releases what is
        // loaded, then, because quitRequested is set, calls releaseOnQuit and ends the process.
        running = false;
        quitRequested = true;
    }

    public final void releaseOnQuit() {
        // The subclass releases its objects first, while the tracker's cache list is still intact.
        releaseGame();
        GestureTracker system = gameSystem;
        // Every node between head and tail must hold a glyph, since each one is released and
        // cleared; with an empty list the loop stops at once.
        CacheNode node = system.head;
        while (true) {
            node = node.next;
            if (node == system.tail) {
                break;
            }
            node.glyph.release();
            node.glyph = null;
        }
        // Clearing these makes onTouchEvent ignore further input.
        gameSystem = null;
        graphics = null;
        audio = null;
    }

    // ================================================================
    //  サーフェスイベント
    // ================================================================

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {
        // Only the size is recorded here; the projection is rebuilt on the game thread, where the
        // GL context is current.
        synchronized (this) {
            if (fixedWidth > 0) {
                w = fixedWidth;
                hh = fixedHeight;
            }
            viewWidth = w;
            viewHeight = hh;
            sizeChanged = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        // surfaceReady is never cleared, so later surfaceCreated calls return here; a recreated
        // surface is picked up by the resume step of the loop.
        if (surfaceReady) return;
        surfaceReady = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Only flags the pause; EGL teardown happens on the game thread, which owns the current
        // context.
        paused = true;
    }

    // ================================================================
    //  メインループ
    // ================================================================

    @Override
    public void run() {
        // First start: load assets once for the life of the view, then load resources, which are
        // reloaded after every resume. A window that is not ready yet leaves both to the resume
        // step of the loop.
        running = true;
        keyguardLocked = false;
        renderReady = false;
        // Preset to true because initEgl only clears it on failure.
        eglReady = true;
        initEgl();
        // Drops any capture requested before the thread started.
        captureRequested = false;
        if (eglReady) {
            // gameSystem.reuploadAll runs before assets and resources load, both here and in the
            // resume step.
            gameSystem.reuploadAll();

            if (!resourcesLoaded) {
                loadAssets();
                resourcesLoaded = true;
            }
            loadResources();
            renderReady = true;
        }

        lastFrameTime = System.currentTimeMillis();
        frameIntervalMs = 50;
        if (targetFps > 0) {
            frameIntervalMs = 1000 / targetFps;
        }

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        while (running) {
            // Delay used when the waitFrame block is left by break; a pass that falls through to
            // its end sets 500 ms instead, and a pass that reaches continue skips the sleep.
            long sleepMs = 100L;
            waitFrame: {
                // On pause or the lock screen, resources, audio and the tracker are released
                // first, while the context is still current; renderReady keeps this from running
                // twice.
                if (paused || keyguardLocked || km.inKeyguardRestrictedInputMode()) {
                    if (renderReady) {
                        unloadResources();
                        releaseAudio();
                        gameSystem.releaseAll();
                        renderReady = false;
                    }
                    // EGL is destroyed only on pause, when the surface itself is gone; with only
                    // the lock screen active, the context is kept and resume only reloads
                    // resources. Clearing paused here makes one surfaceDestroyed cause one
                    // teardown.
                    if (eglReady && paused) {
                        paused = false;
                        destroyEgl();
                        eglReady = false;
                        break waitFrame;
                    }
                }

                // Resume in two steps: first recreate EGL, and if that fails, retry after the
                // sleep. Then reload textures and resources (after the assets, if the first start
                // could not load them) and restart the saved music file from its saved position.
                if (!keyguardLocked && !km.inKeyguardRestrictedInputMode() && (!eglReady || !renderReady)) {
                    if (!eglReady) {
                        eglReady = true;
                        initEgl();
                        // A failed recreation leaves eglReady false, so the next pass tries again
                        // after the 100 ms sleep.
                        if (!eglReady) {
                            break waitFrame;
                        }
                    }
                    if (!renderReady) {
                        gameSystem.reuploadAll();
                        if (!resourcesLoaded) {
                            loadAssets();
                            resourcesLoaded = true;
                        }
                        loadResources();
                        SoundPlayer snd = audio;
                        String file = snd.pendingFile;
                        if (file != null) {
                            int pos = snd.savedPosition;
                            snd.stop();
                            snd.fadeTo(100, 0);
                            snd.playFile(file, 0, pos);
                        }
                        renderReady = true;
                        break waitFrame;
                    }
                    // Reached only when EGL was recreated while renderReady was still true; the
                    // loop then starts its next pass without sleeping.
                    continue;
                }

                // A frame runs only with no lock, resources loaded and EGL ready; otherwise the
                // pass falls through to the 500 ms idle sleep.
                if (!keyguardLocked && renderReady && eglReady && !km.inKeyguardRestrictedInputMode()) {
                    // === 正常フレーム処理 ===

                    // サーフェスサイズ変更時: 射影行列を再設定
                    if (sizeChanged) {
                        TextRenderer gr = graphics;
                        int surfaceW = viewWidth;
                        int surfaceH = viewHeight;
                        // The design size is copied into the renderer on each rebuild, so the
                        // projection uses the current designWidth and designHeight.
                        gr.designWidth = designWidth;
                        gr.designHeight = designHeight;
                        gr.gl.glMatrixMode(GL10.GL_PROJECTION);
                        gr.gl.glLoadIdentity();
                        gr.originX = 0.0F;
                        gr.originY = 0.0F;
                        float sw = surfaceW;
                        float dw = gr.designWidth;
                        float sh = surfaceH;
                        float dh = gr.designHeight;
                        // The projection fits whichever axis is tighter. Example with a 640x960
                        // design on a 1080x2400 surface: 1080/640 = 1.6875 is less than 2400/960 =
                        // 2.5, so the width is fitted. fullHeight = 2400 * 640 / 1080 = 1422.2.
                        // The margin is (1422.2 - 1137.8) / 2 = 142.2, so originY = 284.4. offsetY
                        // = (int)177.8 / 2 = 88, refHeight = 1138 and scale = 1.6875.
                        if (sw / dw < sh / dh) {
                            // 幅を合わせ、表示する高さは最大 1137.7778
                            float fullHeight = sh * dw / sw;
                            float visibleHeight = 1137.7778F;
                            float margin;
                            if (fullHeight >= 1137.7778F) {
                                margin = (fullHeight - 1137.7778F) / 2.0F;
                            } else {
                                visibleHeight = fullHeight;
                                margin = 0.0F;
                            }
                            // originY is twice the margin, so a margin of 142.2 gives 284.4, and
                            // touch handling subtracts it from the converted y.
                            gr.originY = margin * 2.0F;
                            gr.offsetX = 0;
                            // The difference is cast to int before halving, so 177.8 becomes 177
                            // and then 88.
                            gr.offsetY = (int) (visibleHeight - dh) / 2;
                            gr.gl.glOrthof(0.0F, dw, 0.0F, fullHeight, -100.0F, 100.0F);
                            gr.translateX = 0.0F;
                            gr.translateY = visibleHeight - gr.offsetY;
                            gr.gl.glTranslatef(0.0F, gr.translateY, 0.0F);
                            gr.refWidth = gr.designWidth;
                            // Adding 0.999 before the int cast rounds the visible size up, so
                            // 1137.78 becomes 1138.
                            gr.refHeight = (int) (visibleHeight + 0.999F);
                            gr.scale = sw / gr.refWidth;
                        } else {
                            // 高さを合わせ、表示する幅は最大 768
                            float fullWidth = sw * dh / sh;
                            float visibleWidth = 768.0F;
                            float margin;
                            // Example with a 640x960 design on a 2400x1080 surface: 3.75 is not
                            // below 1.125, so the height is fitted. fullWidth = 2400 * 960 / 1080
                            // = 2133.3, margin = (2133.3 - 768) / 2 = 682.7, offsetX = (int)128 /
                            // 2 = 64, translateX = 746.7, refWidth = 768 and scale = 1080 / 960 =
                            // 1.125.
                            if (fullWidth >= 768.0F) {
                                margin = (fullWidth - 768.0F) / 2.0F;
                            } else {
                                visibleWidth = fullWidth;
                                margin = 0.0F;
                            }
                            gr.originX = margin;
                            gr.offsetX = (int) (visibleWidth - dw) / 2;
                            gr.offsetY = 0;
                            gr.gl.glOrthof(0.0F, fullWidth, 0.0F, dh, -100.0F, 100.0F);
                            gr.translateX = gr.originX + gr.offsetX;
                            gr.translateY = gr.designHeight;
                            gr.gl.glTranslatef(gr.translateX, gr.translateY, 0.0F);
                            gr.refWidth = (int) (visibleWidth + 0.999F);
                            gr.refHeight = gr.designHeight;
                            gr.scale = sh / gr.refHeight;
                        }
                        gr.viewWidth = surfaceW;
                        gr.viewHeight = surfaceH;
                        gr.gl.glViewport(0, 0, surfaceW, surfaceH);
                        // onTouchEvent divides screen coordinates by baseScale to get design
                        // coordinates.
                        gr.baseScale = gr.scale;
                        gr.cursorX = 0.0F;
                        gr.cursorY = 0.0F;
                        gr.gl.glMatrixMode(GL10.GL_MODELVIEW);
                        // The clip rectangle reaches one pixel beyond the surface on the right and
                        // bottom.
                        gr.clipRect = new Rect(0, 0, gr.viewWidth + 1, gr.viewHeight + 1);
                        // White clearing, vertex and texture-coordinate arrays, 2D textures and
                        // blending are the GL state the hooks start drawing with.
                        gr.gl.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
                        gr.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                        gr.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        gr.gl.glEnable(GL10.GL_TEXTURE_2D);
                        gr.enableAlphaBlend();
                        gr.gl.glEnable(GL10.GL_BLEND);
                        gr.gl.glEnable(GL10.GL_POINT_SMOOTH);
                        sizeChanged = false;
                    }

                    // 受け付けた入力イベントをこのフレームへ反映
                    GestureTracker system = gameSystem;
                    // Input flagged by the UI thread since the last frame is moved into the frame
                    // flags and then cleared, under the lock endTouch holds while it flags. Each
                    // event is therefore seen by exactly one frame.
                    synchronized (system) {
                        // Five touch slots: clicked, held and moved become gestureHit, pinched and
                        // swiped for this frame.
                        for (int i = 0; i < 5; i++) {
                            system.gestureHit[i] = false;
                            if (system.clicked[i]) {
                                system.gestureHit[i] = true;
                            }
                            system.clicked[i] = false;
                            system.pinched[i] = false;
                            if (system.held[i]) {
                                system.pinched[i] = true;
                            }
                            system.held[i] = false;
                            system.swiped[i] = false;
                            if (system.moved[i]) {
                                system.swiped[i] = true;
                            }
                            system.moved[i] = false;
                        }
                    }
                    // This frame's hooks append debug rectangles and trails. The counts restart at
                    // zero each frame, so only entries from this frame are drawn below.
                    gameSystem.recordCount = 0;
                    gameSystem.trailCount = 0;

                    // ゲームループ実行
                    try { gameBefore(); }
                        catch (Exception e) { onIdle(); log.append("■Error gameBefore:" + e); }
                    try { gameMath(); }
                        catch (Exception e) { onIdle(); log.append("■Error gameMath:" + e); }
                    try { gamePaint(); }
                        catch (Exception e) { onIdle(); log.append("■Error gamePaint:" + e); }
                    try { gameAfter(); }
                        catch (Exception e) { onIdle(); log.append("■Error gameAfter:" + e); }

                    endFrame();

                    // デバッグ用の矩形と線を描画
                    GestureTracker sys = gameSystem;
                    TextRenderer gr = graphics;
                    // The colour index c selects an RGB row of COLORS, and each overlay is drawn
                    // with alpha 196.
                    int[][] colors = GestureTracker.COLORS;
                    // Each recordLog entry holds a colour index, x, y, width and height. The
                    // rectangle is inset by 1 px on every side and y is negated. Example: x 10, y
                    // 20, w 30, h 40 gives left 11, top -21, right 39 and bottom -59, stored as
                    // four xyz vertices, which is 12 floats.
                    for (int i = 0; i < sys.recordCount; i++) {
                        int c = sys.recordLog[i][0];
                        gr.setRgba(colors[c][0], colors[c][1], colors[c][2], 196);
                        float x = sys.recordLog[i][1];
                        float y = sys.recordLog[i][2];
                        float rectW = sys.recordLog[i][3];
                        float rectH = sys.recordLog[i][4];
                        float left = x + 1.0F;
                        float[] v = gr.vertices;
                        v[0] = left;
                        float top = -(y + 1.0F);
                        v[1] = top;
                        v[2] = 0.0F;
                        v[3] = left;
                        float bottom = v[4] = top - (rectH - 2.0F);
                        v[5] = 0.0F;
                        float right = v[6] = left + (rectW - 2.0F);
                        v[7] = bottom;
                        v[8] = 0.0F;
                        v[9] = right;
                        v[10] = top;
                        v[11] = 0.0F;
                        // The vertex order is (left, top), (left, bottom), (right, bottom),
                        // (right, top).
                        gr.drawPrimitive(0, 12);
                    }
                    for (int i = 0; i < sys.trailCount; i++) {
                        int c = sys.trailColors[i];
                        gr.setRgba(colors[c][0], colors[c][1], colors[c][2], 196);
                        int p = 0;
                        // Each trail joins consecutive points with lines, so a trail of 3 points
                        // draws 2 lines and a trail with a single point draws none.
                        while (p < sys.trails[i].length - 1) {
                            float x1 = sys.trails[i][p][0];
                            float y1 = sys.trails[i][p][1];
                            p++;
                            gr.drawLine(x1, y1, sys.trails[i][p][0], sys.trails[i][p][1]);
                        }
                    }

                    // アルファ値をリセット
                    graphics.setAlpha(255);

                    // フェード処理
                    SoundPlayer snd = audio;
                    // The volume moves by fadeStep each frame and is clamped at fadeTarget. A
                    // fade-out that reaches 0 also stops playback.
                    float step = snd.fadeStep;
                    if (step != 0.0F) {
                        float volume = snd.volume += step;
                        if (step > 0.0F) {
                            float target = snd.fadeTarget;
                            if (volume >= target) {
                                snd.volume = target;
                                snd.fadeStep = 0.0F;
                            }
                        }
                        if (snd.fadeStep < 0.0F) {
                            float current = snd.volume;
                            float target = snd.fadeTarget;
                            if (current <= target) {
                                snd.volume = target;
                                snd.fadeStep = 0.0F;
                                // Only a fade down to exactly 0 stops playback; a fade down to
                                // another level keeps playing at that volume.
                                if (target == 0.0F) {
                                    snd.stop();
                                }
                            }
                        }
                        // Applied only on frames where a fade is moving.
                        snd.setMusicVolume(snd.musicVolume);
                    }
                    // BGM の先頭からの再生要求
                    if (snd.failed) {
                        // failed asks for players[0] to restart from the beginning. With no player
                        // the request is dropped, and if seekTo or start throws, the flag stays
                        // set and the next frame retries.
                        MediaPlayer[] players = snd.players;
                        if (players[0] == null) {
                            snd.failed = false;
                        } else {
                            try {
                                players[0].seekTo(0);
                                snd.players[0].start();
                                snd.failed = false;
                            } catch (Exception e) {}
                        }
                    }
                    // The playing entries of all loaded sounds are reset to 0 at the end of each
                    // frame.
                    if (snd.soundCount > 0 && snd.playing != null) {
                        for (int i = 0; i < snd.soundCount; i++) {
                            snd.playing[i] = 0;
                        }
                    }

                    // フレームレート制御
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    // elapsed is clamped to 0..frameIntervalMs. Example with 33 ms per frame: 20
                    // ms of work sleeps 13 ms, 40 ms sleeps none, and a clock that went backwards
                    // counts as a full interval, so there is no sleep.
                    if (elapsed < 0) elapsed = frameIntervalMs;
                    if (elapsed >= frameIntervalMs) elapsed = frameIntervalMs;
                    int sleepTime = (int) (frameIntervalMs - elapsed);
                    if (sleepTime > 0) {
                        try { Thread.sleep(sleepTime); } catch (Exception e) {}
                    }

                    // FPS計測
                    fpsTimeAccum = (int) (fpsTimeAccum + System.currentTimeMillis() - lastFrameTime);
                    // Every 10 frames the rate is frames * 1000 / accumulated ms (10 frames in 400
                    // ms gives 25), and both counters restart.
                    if (++frameCounter >= 10) {
                        int fps = frameCounter * 1000 / fpsTimeAccum;
                        frameCounter = 0;
                        fpsTimeAccum = 0;
                    }
                    lastFrameTime = System.currentTimeMillis();

                    // スクリーンショット
                    if (captureRequested) {
                        // Done after drawing and before the swap, so the back buffer still holds
                        // this frame.
                        captureRequested = false;
                        int[] pixels = new int[captureWidth * captureHeight];
                        IntBuffer ib = IntBuffer.wrap(pixels);
                        ib.position(0);
                        graphics.gl.glReadPixels(captureX, captureY, captureWidth, captureHeight,
                                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

                        // 赤と青を入れ替え、上下反転して描画
                        Bitmap bmp;
                        // The colour matrix takes red from blue and blue from red, and leaves
                        // green and alpha as they are.
                        float[] matrix = new float[]{
                            0, 0, 1, 0, 0,
                            0, 1, 0, 0, 0,
                            1, 0, 0, 0, 0,
                            0, 0, 0, 1, 0,
                        };
                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
                        bmp = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        // Rows from glReadPixels start at the bottom, so scaling y by -1 and then
                        // moving down by the height flips the image: with height 100, row y lands
                        // at 100 - y.
                        Matrix flip = new Matrix();
                        flip.postScale(1.0f, -1.0f);
                        flip.postTranslate(0.0f, captureHeight);
                        canvas.concat(flip);
                        canvas.drawBitmap(pixels, 0, captureWidth, 0, 0, captureWidth, captureHeight, false, paint);
                        screenshots[captureIndex] = bmp;
                    }

                    // バッファスワップ
                    egl.eglSwapBuffers(eglDisplay, eglSurface);
                    continue;
                }
                // Reached only while the lock screen or keyguardLocked holds the loop idle, which
                // then polls every 500 ms.
                sleepMs = 500L;
            }
            try { Thread.sleep(sleepMs); } catch (Exception e) {}
        }

        // スレッド終了時のリソース解放
        if (renderReady) {
            // Same release order as on pause, for whatever is still loaded when the loop ends.
            unloadResources();
            releaseAudio();
            gameSystem.releaseAll();
            renderReady = false;
        }
        if (eglReady) {
            destroyEgl();
            eglReady = false;
        }
        if (quitRequested) {
            releaseOnQuit();
            // Ends the whole process after the game objects are released.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Does nothing when audio is null.
     */
    public final void releaseAudio() {
        SoundPlayer snd = audio;
        if (snd != null) {
            MediaPlayer[] players = snd.players;
            int i = 0;
            // The music position and file are saved so that the resume step in run can restart the
            // same file at that position.
            snd.savedPosition = players[0] == null ? 0 : players[0].getCurrentPosition();
            snd.pendingFile = snd.currentFile;
            snd.stop();
            if (snd.streamIds != null) {
                for (int n = 0; n < snd.soundCount; n++) {
                    // A stream id of -1 marks a sound with no stream; each stopped sound gets -1
                    // and a playing value of 0.
                    if (snd.streamIds[n] >= 0) {
                        snd.soundPool.stop(snd.streamIds[n]);
                        snd.streamIds[n] = -1;
                        snd.playing[n] = 0;
                    }
                }
            }
            // i is incremented before use, so this releases players 1 through 4 and keeps
            // players[0].
            while (i < 4) {
                i++;
                if (snd.players[i] == null) {
                    continue;
                }
                try {
                    snd.players[i].release();
                    snd.players[i] = null;
                } catch (Exception e) {}
            }
        }
    }

    // ================================================================
    //  タッチイベント
    // ================================================================

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Input is ignored until initEgl has created these objects, and again after releaseOnQuit
        // has cleared them.
        if (gameSystem == null) return true;
        if (graphics == null) return true;

        // ACTION_MASK leaves only the action code; for POINTER_DOWN and POINTER_UP the pointer
        // index comes from the shifted index bits.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        int pointerIdx = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerCount = ev.getPointerCount();
        int i;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // A new pointer takes the first slot whose touchIds entry is negative; when all five
            // slots are in use, it is ignored.
            for (i = 0; i < 5; i++) {
                if (gameSystem.touchIds[i] >= 0) continue;
                // Screen pixels are divided by baseScale, and the offset and origin are
                // subtracted, to give design coordinates. Example with the width-fitted
                // projection: y 1200 gives 1200 / 1.6875 - 88 - 284.4 = 338.7, cast to 338.
                gameSystem.beginTouch(i, ev.getPointerId(pointerIdx),
                    (int) (ev.getX(pointerIdx) / graphics.baseScale - graphics.offsetX - graphics.originX),
                    (int) (ev.getY(pointerIdx) / graphics.baseScale - graphics.offsetY - graphics.originY));
                break;
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            for (i = 0; i < 5; i++) {
                // Ends every slot holding the lifted pointer's id; when the last pointer lifts,
                // all five slots are ended at its position.
                if (gameSystem.touchIds[i] == ev.getPointerId(pointerIdx) || pointerCount <= 1) {
                    gameSystem.endTouch(i,
                        (int) (ev.getX(pointerIdx) / graphics.baseScale - graphics.offsetX - graphics.originX),
                        (int) (ev.getY(pointerIdx) / graphics.baseScale - graphics.offsetY - graphics.originY));
                }
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            // Each moving pointer updates every slot holding its id.
            for (int j = 0; j < pointerCount; j++) {
                for (int k = 0; k < 5; k++) {
                    if (gameSystem.touchIds[k] != ev.getPointerId(j)) continue;
                    gameSystem.moveTouch(k,
                        (int) (ev.getX(j) / graphics.baseScale - graphics.offsetX - graphics.originX),
                        (int) (ev.getY(j) / graphics.baseScale - graphics.offsetY - graphics.originY));
                }
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            // Cancels the slots holding the given pointer's id, or all five slots when one or no
            // pointer remains.
            for (i = 0; i < 5; i++) {
                if (gameSystem.touchIds[i] != ev.getPointerId(pointerIdx) && pointerCount > 1) continue;
                gameSystem.cancelTouch(i);
            }
            return true;
        }
        // Other actions are consumed without effect.
        return true;
    }
}
