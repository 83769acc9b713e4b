package com.dordenix.angelica;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/** The game view: the engine draws into it through AngelicaRenderer. */
public class AngelicaView extends GLSurfaceView
{
    // Kept so that a host without a GL surface can drive the renderer itself.
    final AngelicaRenderer mRenderer;

    public AngelicaView(Context context)
    {
        super(context);
        // A new context means a restart (AngelicaRenderer), so keep it across pause and resume.
        setPreserveEGLContextOnPause(true);
        mRenderer = new AngelicaRenderer(context, this);
        setRenderer(mRenderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A tap on the game takes the focus from the login fields and hides the keyboard.
        LoginFields.onGameTouch((Activity) getContext());
        return super.onTouchEvent(event);
    }
}
