/*
 * Drives a native engine from a GLSurfaceView render thread: onSurfaceCreated computes a landscape
 * render size and calls nativeInit once, onSurfaceChanged sets the viewport, and onDrawFrame runs
 * one nativeStep per frame and sleeps off what is left of the frame budget that setFps chooses.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AngelicaRenderer implements GLSurfaceView.Renderer
{
  private boolean mInited = false;

  public AngelicaRenderer(Context context, AngelicaView view)
  {
    mContext = context;
  }

  public void onDrawFrame(GL10 gl)
  {
    // Frames are skipped until nativeInit has run and AMediaPlayer.isPlayCompletion returns true.
    if (!mInited || !AMediaPlayer.isPlayCompletion()) {
      return;
    }

    long frametime_ms = System.currentTimeMillis();
    AngelicaActivity.nativeStep();
    // Remaining budget is the frame time minus the time nativeStep took; with sFrameTime 33 and a
    // 10 ms step the thread sleeps 23 ms, and an overrun gives no sleep.
    long delta_ms = sFrameTime - (System.currentTimeMillis() - frametime_ms);

    if (delta_ms > 0) {
      long t = System.nanoTime();
      try {
        Thread.sleep(delta_ms);
      } catch (Exception e) {
      }
      PerfReporter.reportSleep(System.nanoTime() - t);
    }
  }

  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    Log.i(TAG, "onSurfaceChanged " + width + "x" + height);
    gl.glViewport( 0, 0, width, height );
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    // A second call means the EGL context was recreated; because sNativeStarted blocks another
    // nativeInit, the app is restarted instead.
    if (mInited || sNativeStarted) {
      Log.w(TAG, "onSurfaceCreated called again: EGL context lost, restarting activity");
      AngelicaActivity.restartApp();
      return;
    }

    Log.i(TAG, "GL_RENDERER = "+gl.glGetString(GL10.GL_RENDERER)+", GL_VERSION = "+gl.glGetString(GL10.GL_VERSION));

    Point pt = AngelicaActivity.mThis.getRenderSize();
    // The long side becomes the width and the short side the height, both scaled: 720x1280 at
    // scale 0.5 gives 640x360.
    int width = Math.round(Math.max(pt.x, pt.y) * AngelicaActivity.mResolutionScale);
    int height = Math.round(Math.min(pt.x, pt.y) * AngelicaActivity.mResolutionScale);

    Log.i(TAG, "nativeInit "+width+"x"+height+" baseDir=" + AngelicaActivity.mSDCardRootDir);
    PerfReporter.saveGlInfo(gl.glGetString(GL10.GL_RENDERER), width, height);
    AngelicaActivity.nativeInit(width, height, AngelicaActivity.mAssetManager, AngelicaActivity.mSDCardRootDir);
    mInited = true;
    sNativeStarted = true;
  }

  /**
   * Integer division gives 66 ms for 15, 33 ms for 30 and 16 ms for any other value.
   */
  static void setFps(int fps)
  {
    switch (fps) {
    case 15: sFrameTime = 1000 / 15; break;
    case 30: sFrameTime = 1000 / 30; break;
    case 60:
    default: sFrameTime = 1000 / FPS; break;
    }
  }

  private Context mContext = null;
  private static volatile int sFrameTime = 16;
  private static boolean sNativeStarted = false; // Static so the native side is initialised only once across renderer instances
  private static final String TAG = "AngelicaRenderer";

  private static final int FPS = 60;
  private static final boolean LIMIT_FPS = true;
}
