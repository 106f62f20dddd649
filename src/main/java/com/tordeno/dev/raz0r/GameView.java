/*
 * Hosts the game on an OpenGL surface and turns renderer callbacks into calls on the activity. The
 * first size change starts the game, and each frame runs one gameProcess step, finishing the
 * activity when that step returns false. Pausing the view reports the GL context lost. The
 * activity's started flag is set after gameStart, and once it is set a later surface creation
 * counts as a context restore.
 */
package com.tordeno.dev.raz0r;

import android.opengl.GLSurfaceView;
import android.os.Build;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView
{
    private Raz0rActivity activity = null;

    public GameView(Raz0rActivity _activity)
    {
        super(_activity);
        activity = _activity;

        setRenderer(new GLSurfaceView.Renderer() {
            public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // A new surface after the start means the GL context was made again
                if (activity.started)
                    activity.gameSetGfxContextRestored();
            }

            public final void onSurfaceChanged(GL10 gl, int width, int height) {
                if (!activity.started)
                {
                    // The emulator check looks at two hardware names. Later size changes never
                    // reach gameStart, so the first width and height are the ones the game keeps.
                    boolean emulated = "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
                    activity.gameStart(emulated, width, height);
                    activity.started = true;
                }
            }

            public final void onDrawFrame(GL10 gl) {
                if (!activity.gameProcess())
                    activity.finish();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        activity.gameSetGfxContextLost();
    }
}
