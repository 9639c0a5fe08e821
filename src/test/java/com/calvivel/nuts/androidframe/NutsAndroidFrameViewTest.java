/*
 * Robolectric tests of the GL view's renderer and its EGL config chooser. The first test calls the
 * renderer by hand to check that the engine starts once with the launch intent's URI and hears the
 * surface size, and that the activity finishes after the engine quits. The second runs
 * NutsAndroidConfigChooser against FakeEgl, which matches one attribute set chosen per case, to
 * check the chooser's order of fallbacks and its pick among several configs.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import com.calvivel.nuts.engine.NutsEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** The render loop and the EGL config chooser. */
@RunWith(RobolectricTestRunner.class)
public class NutsAndroidFrameViewTest {
    @Before
    public void setUp() {
        NutsEngine.reset();
    }

    @Test
    public void surfaceStartsTheEngineOnceAndFalseTickFinishes() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nuts://open?dash=1"));
        NutsAndroidActivity activity = Robolectric.buildActivity(NutsAndroidActivity.class, intent).setup().get();
        GLSurfaceView.Renderer renderer = Start.renderer(NutsAndroidActivity.getView());

        renderer.onSurfaceCreated(null, null);
        // A second surface creation must not start the app again.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        assertEquals(Collections.singletonList("nutsAndroidStartApp(NutsAndroidActivity, AssetManager, \"nuts://open?dash=1\")"), lines("nutsAndroidStartApp("));
        // The 800 by 480 surface is expected to reach the engine as nutsConfigurationChanged(800,
        // 480, -1).
        assertEquals(Collections.singletonList("nutsConfigurationChanged(800, 480, -1)"), lines("nutsConfigurationChanged("));
        assertFalse(activity.isFinishing());

        NutsEngine.quit();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertTrue(activity.isFinishing());
        assertEquals(1, lines("nutsAndroidStopApp(").size());
        // Three frames are expected to give only two tick lines and one stop, with the activity
        // finishing after quit.
        assertEquals(2, lines("nutsTick(").size());
    }

    @Test
    public void configChooserFallsBackFromMultisamplingToCoverageToPlain() throws Exception {
        NutsAndroidActivity activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
        NutsAndroidFrameView view = NutsAndroidActivity.getView();
        // FakeEgl reports 10 bits for deep, the first config, and 8 for exact.
        EGLConfig deep = new EGLConfig() {}, exact = new EGLConfig() {};

        // Only the coverage set matches: its config with the exact red size wins.
        NutsAndroidFrameView.NutsAndroidConfigChooser chooser = view.new NutsAndroidConfigChooser(8, 8, 8, 0, 16, 0, 2);
        // FakeEgl matches a longer list only when index 14 holds the marker, here 0x30E0, and the
        // chooser must then report coverage antialiasing.
        assertSame(exact, chooser.chooseConfig(egl(0x30E0, deep, exact), null));
        assertTrue(chooser.usesCoverageAa());

        // Nothing matches multisampling or coverage: the plain set, first config when none is exact.
        chooser = view.new NutsAndroidConfigChooser(5, 6, 5, 0, 16, 0, 2);
        // Neither config has 5 bits of red, so the first one listed, deep, is returned.
        assertSame(deep, chooser.chooseConfig(egl(EGL10.EGL_NONE, deep, exact), null));
        assertFalse(chooser.usesCoverageAa());

        // No set matches at all.
        assertNull(view.new NutsAndroidConfigChooser(8, 8, 8, 0, 16, 0, 2).chooseConfig(egl(-1), null));
        activity.finish();
    }

    /**
     * The recorded engine lines that start with prefix, in arrival order.
     */
    private static List<String> lines(String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : NutsEngine.calls()) if (line.startsWith(prefix)) found.add(line);
        return found;
    }

    private static EGL10 egl(int marker, EGLConfig... configs) {
        return new FakeEgl(marker, configs);
    }

    /**
     * An EGL that matches only the attribute set holding marker (EGL_NONE: the plain set) with the
     * given configs, the first one 10 bits red, the others 8. (A Proxy would initialise EGL10,
     * whose constants need the native GL library.)
     */
    private static final class FakeEgl implements EGL10 {
        /**
         * The value that must sit at attribute index 14 for a match, or EGL_NONE to match the
         * plain list instead.
         */
        private final int marker;
        private final EGLConfig[] configs;

        FakeEgl(int marker, EGLConfig[] configs) {
            this.marker = marker;
            this.configs = configs;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] out, int size, int[] count) {
            // A length of 15 ints marks the plain attribute list; longer lists are the
            // multisampling or coverage sets, told apart by the value at index 14.
            boolean plain = attribs.length == 15;
            boolean match = marker == EGL10.EGL_NONE ? plain : !plain && attribs[14] == marker;
            // On a match every given config counts; copying waits for a non-null out, so a sizing
            // call with a null out learns only the count.
            count[0] = match ? configs.length : 0;
            if (match && out != null) System.arraycopy(configs, 0, out, 0, configs.length);
            return match;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            // Every attribute asked of the first config reads 10 and of any other 8, so the
            // chooser sees one config larger than the rest in each size.
            value[0] = config == configs[0] ? 10 : 8;
            return true;
        }

        /**
         * The remaining EGL calls do nothing, returning false, null or 0.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }
}
