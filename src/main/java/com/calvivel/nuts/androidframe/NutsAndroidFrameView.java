/*
 * Hosts an OpenGL ES 2.0 surface that drives a native app. The constructor reads native flags to
 * pick depth and multisample settings. The Renderer starts the native app on the first surface
 * creation and calls nutsTick each frame. Touch, wheel, focus, pause and resize events are
 * forwarded to native code, and calls that must run on the render thread are posted with
 * queueEvent. onPause blocks on the shared pausing flag until the render thread has drained
 * earlier events, and when nutsTick returns false the app is stopped and the activity finished.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class NutsAndroidFrameView extends GLSurfaceView {
    /**
     * One-element array that serves both as the lock and as the flag onPause waits on; it is true
     * while a pause waits for the render thread to run notifyPause. It is static, so all instances
     * share it.
     */
    public static boolean[] pausing = new boolean[1]; 
    /**
     * Picks an EGL config for multisampling by trying standard MSAA, then coverage antialiasing,
     * then no antialiasing, and records whether the coverage attempt was the one that matched.
     */
    public class NutsAndroidConfigChooser implements EGLConfigChooser {
        public NutsAndroidConfigChooser(int r, int g, int b, int a, int depth, int stencil, int samples) 
        {
            mRed = r;
            mGreen = g;
            mBlue = b;
            mAlpha = a;
            mDepth = depth;
            mStencil = stencil;
            mSamples = samples;
        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
 
            // Scratch out-array for eglChooseConfig counts and for findConfigAttrib values;
            // findConfigAttrib relies on it being allocated here.
            mValue = new int[1];
            int[] attribs = new int[] {
                    EGL10.EGL_RED_SIZE, mRed,
                    EGL10.EGL_GREEN_SIZE, mGreen,
                    EGL10.EGL_BLUE_SIZE, mBlue,
                    EGL10.EGL_ALPHA_SIZE, mAlpha,
                    EGL10.EGL_DEPTH_SIZE, mDepth,
                    EGL10.EGL_STENCIL_SIZE, mStencil,
                    EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, mSamples,
                    EGL10.EGL_NONE
            };
            // With a null config array, this call only counts the matching configs into mValue[0].
            egl.eglChooseConfig(display, attribs, null, 0, mValue); 
            int numConfigs = mValue[0];

            // When no config supports sample buffers, this asks for coverage buffers instead.
            if (numConfigs <= 0) {
                attribs = new int[] {
                        EGL10.EGL_RED_SIZE, mRed,
                        EGL10.EGL_GREEN_SIZE, mGreen,
                        EGL10.EGL_BLUE_SIZE, mBlue,
                        EGL10.EGL_ALPHA_SIZE, mAlpha,
                        EGL10.EGL_DEPTH_SIZE, mDepth,
                        EGL10.EGL_STENCIL_SIZE, mStencil,
                        EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
                        0x30E0, 1, // EGL_COVERAGE_BUFFERS_NV
                        0x30E1, 2, // EGL_COVERAGE_SAMPLES_NV
                        EGL10.EGL_NONE
                };
                egl.eglChooseConfig(display, attribs, null, 0, mValue);
                numConfigs = mValue[0];
                if (numConfigs > 0) {
                    mUsesCoverageAa = true;
                }
            }

            // This last attempt drops all antialiasing attributes, and mUsesCoverageAa stays
            // false.
            if (numConfigs <= 0) {
                  attribs = new int[] {
                         EGL10.EGL_RED_SIZE, mRed,
                         EGL10.EGL_GREEN_SIZE, mGreen,
                         EGL10.EGL_BLUE_SIZE, mBlue,
                         EGL10.EGL_ALPHA_SIZE, mAlpha,
                         EGL10.EGL_DEPTH_SIZE, mDepth,
                         EGL10.EGL_STENCIL_SIZE, mStencil,
                         EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
                         EGL10.EGL_NONE
                  };
                  egl.eglChooseConfig(display, attribs, null, 0, mValue);
                  numConfigs = mValue[0];
            }

            // The second call fills the array with the configs counted above, using whichever
            // attribute list was tried last; if nothing matched, the array is empty.
            EGLConfig[] configs  = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, attribs, configs, numConfigs, mValue);

            // Now find one that approximately matches our specified format
            int bestIdx = -1;
            // Takes the first config whose red size equals the requested one and compares no other
            // attribute. For example, a request for 8 with red sizes 5, 8, 8 gives index 1.
            for (int i = 0; i < numConfigs; i++) {
                if (findConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE, 0) == mRed) {
                    bestIdx = i;
                    break;
                }
            }

            if (bestIdx == -1) {
                Log.w(TAG, "Did not find sane config, using first");
                bestIdx = 0;
            }

            // Returns null when no attribute list matched, so the fallback index 0 is never used
            // on an empty array.
            return (numConfigs > 0 ? configs[bestIdx] : null);
        }

        public boolean usesCoverageAa() {
             return mUsesCoverageAa;
        } 

        private boolean mUsesCoverageAa;
        private int[] mValue;
        private int mRed;
        private int mGreen;
        private int mBlue;
        private int mAlpha;
        private int mDepth;
        private int mStencil;
        private int mSamples;
        private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                EGLConfig config, int attribute, int defaultValue) {

            // Reads one attribute of a config into mValue and falls back to defaultValue when the
            // query fails.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }
    }

    /**
     * Render-thread callbacks, so every native call in this class runs on the GL thread.
     */
    public class Renderer implements GLSurfaceView.Renderer {
        /**
         * Per-renderer guard that starts the native app only once, even if the surface is created
         * again.
         */
        private boolean initCalled = false;

        private Renderer() {}

        public void onDrawFrame(GL10 gl) {
            // Once an exit has started, every later frame returns at once without touching native
            // code.
            if (mExiting) return;

            // mConfigChooser is null without multisampling, so this clear runs only when the
            // coverage fallback was chosen.
            if (mConfigChooser != null && mConfigChooser.usesCoverageAa()) 
                 GLES20.glClear(0x00008000); // GL_COVERAGE_BUFFER_BIT_NV
    
            // The native side asked to quit: stop the app and close the activity.
            if (!nutsTick())
            {
                nutsAndroidStopApp();
                // Set right after stopping the app, so no later frame ticks a stopped app.
                mExiting = true;
                Activity act = NutsActivityContainer.getActivity();
                if (act != null) {
                    NutsActivityContainer.mUserInitiatedExit = true;
                    act.finish();
                }
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Activity act = NutsActivityContainer.getActivity();
            // Passes the new surface size together with the activity's requested orientation; it
            // is skipped when no activity is held.
            if (act != null) nutsConfigurationChanged(width, height, act.getRequestedOrientation());
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The launch happens on the first surface creation, once a GL context exists; later
            // creations only report focus again.
            if (!initCalled) {
                NutsAndroidActivity act = NutsActivityContainer.getActivity();
                nutsAndroidStartApp(act, act.getAssets(), NutsActivityContainer.getLaunchParams());
                initCalled = true;
            }
            // Every surface creation, including the first, reports that focus was gained.
            nutsFocusChanged(1);
        }
    }

    /**
     * Posted to the render thread by onPause. When it runs, every event queued before it has
     * already run, so clearing the flag releases the waiting UI thread.
     */
    public static class NotifyPause implements java.lang.Runnable {
        private NotifyPause() {}

        public void run() {
            synchronized(pausing) {
                pausing[0] = false;
                pausing.notifyAll();
            }
        }
    }

    public NutsAndroidFrameView(Context context, NutsAndroidActivity act) {
        super(context);

        // Flags are read once. APP_USE_DEPTHBUFFER selects a 16-bit depth buffer.
        // APP_USE_MULTISAMPLING selects 2-sample antialiasing.
        mGlobalFlags = nutsGetGlobalFlags();

        // The full depth bit must be set in the flags to get a 16-bit depth buffer; otherwise no
        // depth buffer is requested.
        int depth = (mGlobalFlags & NutsActivityContainer.APP_USE_DEPTHBUFFER) == NutsActivityContainer.APP_USE_DEPTHBUFFER ? 16 : 0;

        int aa = 0;
        if ((mGlobalFlags & NutsActivityContainer.APP_USE_MULTISAMPLING) == NutsActivityContainer.APP_USE_MULTISAMPLING) 
            aa = 2; // Two-sample antialiasing
 
        setEGLContextClientVersion(2);

        // Only multisampling uses the custom chooser. Otherwise the stock chooser asks for 8-bit
        // RGB with no alpha or stencil, and mConfigChooser stays null.
        if (aa > 1) {
            mConfigChooser = new NutsAndroidConfigChooser(8, 8, 8, 0, depth, 0, aa);
            setEGLConfigChooser(mConfigChooser);
        } else {
            setEGLConfigChooser(8, 8, 8, 0, depth, 0);
        }

        setRenderer(new Renderer());
        setKeepScreenOn(true);
        setPreserveEGLContextOnPause(true);
    }

    @Override
    public void onPause() {
        // Blocks the UI thread until the render thread has run notifyPause, so events queued
        // earlier are handled before the native pause is queued and rendering stops.
        synchronized (pausing) {
            pausing[0] = true;
            queueEvent(notifyPause);
            try {
                while (pausing[0]) {
                    pausing.wait();
                }
            } catch (InterruptedException e) {
            }
            // The native pause is queued for the render thread first, and then GLSurfaceView
            // pauses.
            CallNativeAppPause(1, NutsActivityContainer.isScreenOn());
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        // Queued before super.onResume restarts rendering, and it runs on the render thread in
        // queue order.
        CallNativeAppPause(0, NutsActivityContainer.isScreenOn());
        super.onResume();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE and INVISIBLE change focus; GONE leaves it untouched.
        if (visibility == VISIBLE) {
            onFocusChanged(1);
        } else if (visibility == INVISIBLE) {
            onFocusChanged(0);
        }
    }

    public void onFocusChanged(final int focus) {
        // When the activity container handles the change itself, nothing is sent to native code.
        if (NutsActivityContainer.onFocusChanged(focus != 0))
            return;

        // Posted so that nutsFocusChanged runs on the render thread like the other native calls.
        queueEvent(new Runnable() {
            public void run() {
                nutsFocusChanged(focus);
            }
        });
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        // Only pointer-class sources, such as a mouse, are inspected, and of their actions only
        // scroll is consumed; everything else goes to the superclass.
        if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            int index = ev.getActionIndex();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break; // Touch devices are handled by onTouchEvent
            case MotionEvent.ACTION_UP:
                break; // Touch devices are handled by onTouchEvent
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE:
                break; // Unnecessary spam
            case MotionEvent.ACTION_SCROLL:
                // Scales the vertical scroll axis by WHEEL_DELTA and truncates toward zero, so 1.0
                // becomes 120 and -0.5 becomes -60; the pointer position is rounded.
                nutsMouseWheel((int)(WHEEL_DELTA * ev.getAxisValue(MotionEvent.AXIS_VSCROLL)), Math.round(ev.getX(index)), Math.round(ev.getY(index)));
                return true;

            case MotionEvent.ACTION_CANCEL:
                break; // Touch devices are handled by onTouchEvent
            }
        }
        return super.onGenericMotionEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the on-screen keyboard view has focus, a touch only removes that focus and is
        // consumed without reaching native code.
        View touchGuardroid = NutsActivityContainer.getKeyboard();
        if (touchGuardroid != null && touchGuardroid.isFocused()) {
            touchGuardroid.clearFocus();
            return true;
        }

        int action = ev.getActionMasked();
        int index = ev.getActionIndex();
        // Touches are identified to native code by pointer id, not by index, so a finger keeps its
        // id while other fingers come and go.
        int id = ev.getPointerId(index);

        switch (action & 255) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                nutsTouchDown(id, Math.round(ev.getX(index)), Math.round(ev.getY(index)));
                break;

            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each pointer is reported as a
                // drag.
                for(int i=0; i<ev.getPointerCount(); i++) {
                    nutsTouchDrag(ev.getPointerId(i), Math.round(ev.getX(i)), Math.round(ev.getY(i)));
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                nutsTouchUp(id, Math.round(ev.getX(index)), Math.round(ev.getY(index)));
                break;

            case MotionEvent.ACTION_CANCEL:
                 // Id -1 ends the whole touch, as in ACTION_UP; the coordinates here are truncated
                 // rather than rounded.
                 nutsTouchUp(-1, (int)ev.getX(index), (int)ev.getY(index));
                 break;

            case MotionEvent.ACTION_UP:
                 int x = Math.round(ev.getX(index));
                 int y = Math.round(ev.getY(index));
                 // The last remaining finger is released by its own id before the whole touch is
                 // closed.
                 nutsTouchUp(id, x, y);
                 nutsTouchUp(-1, x, y); // Closes the whole touch
                 break;
        }
        // Every touch event is consumed, including those that no case handles.
        return true;
    }

    private static final String TAG = "NUTS";
    
    private static final int WHEEL_DELTA = 120;

    private static final NotifyPause notifyPause = new NotifyPause(); 
    /**
     * All bits stay set until a constructor stores the native flags; because the field is static,
     * it holds the value from the latest constructed view.
     */
    private static int mGlobalFlags = 0xffffffff;

    private NutsAndroidConfigChooser mConfigChooser;
    /**
     * Set once nutsTick asks to quit and never cleared.
     */
    private boolean mExiting = false;
    /**
     * Posts the native pause call to the render thread and converts screenOn to 1 or 0.
     */
    private void CallNativeAppPause(final int pause, final boolean screenOn) {
        queueEvent(new Runnable() {
           @Override public void run() {
                nutsAppPause(pause, screenOn ? 1 : 0);
           }
        });
    }
    /**
     * Native entry points; the boolean results of the touch and wheel calls are ignored in this
     * class.
     */
    static private native boolean nutsAndroidStartApp(NutsAndroidActivity act, AssetManager assetManager, String launchParams);
    static private native void nutsAppPause(int pause, int screenOn);
    static private native void nutsAndroidStopApp();
    static private native void nutsFocusChanged(int focus);
    static private native int nutsGetGlobalFlags();
    static private native void nutsConfigurationChanged(int w, int h, int orientation);
    static private native boolean nutsTick();
    static private native boolean nutsMouseWheel(int delta, int x, int y);
    static private native boolean nutsTouchDown(int touchId, int x, int y);
    static private native boolean nutsTouchDrag(int touchId, int x, int y);
    static private native boolean nutsTouchUp(int touchId, int x, int y);
}
