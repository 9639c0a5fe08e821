package com.calvivel.nuts.androidframe;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Starts the app under Robolectric, its host here: NutsAndroidActivity goes through its
 * lifecycle, the GL thread's part is done by hand (Robolectric gives the GL thread no surface),
 * and the engine stand-in prints each call it receives. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ActivityController<NutsAndroidActivity> app = Robolectric.buildActivity(NutsAndroidActivity.class);
        app.create().start().resume();
        GLSurfaceView.Renderer renderer = renderer(NutsAndroidActivity.getView());
        // The calls follow GLSurfaceView's own order: created, changed with the size, then frames.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int frame = 0; frame < 3; frame++) renderer.onDrawFrame(null);
        app.pause().stop().destroy();
    }

    /** The renderer that NutsAndroidFrameView gave to its GLSurfaceView. */
    static GLSurfaceView.Renderer renderer(GLSurfaceView view) throws ReflectiveOperationException {
        // This reads GLSurfaceView's private mRenderer field, so it depends on that framework
        // field name.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }
}
