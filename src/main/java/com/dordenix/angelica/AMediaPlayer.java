/*
 * Plays a video file in an overlay over the activity's view and reports the end of playback
 * through a static flag that callers poll with isPlayCompletion. init posts a UI-thread task that
 * builds the overlay when none exists and loads the path, and play posts a second task that starts
 * it. Because both go through runOnUiThread, init must be called first, or play finds no view and
 * does nothing. Natural completion, a touch, a missing file and the skip setting all end in
 * nativeOnPlayCompletion, so a poller sees each of these as a finished movie.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

public class AMediaPlayer
{
    public static native void nativeSetMediaPlayerObject(AMediaPlayer mediaPlayer);
    
    public static AMediaPlayer mThis = null;
    private RelativeLayout       m_VideoViewParentLayout;
    private VideoView            m_VideoView;
    
    /**
     * Only sets the flag; it is called from the listeners on the UI thread and from the caller's
     * thread when the file is missing.
     */
    public static void nativeOnPlayCompletion()
    {
        g_PlayCompletion = true;
    }
    
    public static boolean isPlayCompletion()
    {
        return g_PlayCompletion;
    }
    
    public static boolean g_PlayCompletion = false;
    
    public boolean init(String strFilePath)
    {
        // 检查文件是否存在
        File file = new File(strFilePath);
        // A missing file is reported as an already finished movie and true is still returned, so
        // the caller does not treat it as a failure.
        if(!file.exists())
        {
            AMediaPlayer.nativeOnPlayCompletion();
            return true;
        }
        // 注意所有对UI界面的操作都要在UI线程中执行
        Runnable ui_thread = new Runnable()
        {
            String      m_strFilePath;
            public Runnable init(String strFilePath)
            {
                m_strFilePath   = strFilePath;
                // The flag is cleared here, on the caller's thread before the task is posted, so a
                // poll right after init cannot see the previous movie's completion.
                AMediaPlayer.g_PlayCompletion = false;
                return this;
            }
            
            public void run()
            {
                // With this setting no video is shown and completion is signalled at once; play
                // checks the same setting and returns.
                if(AngelicaActivity.isSkipMoviePlayerUnShowMP4Logo)
                {
                    AMediaPlayer.nativeOnPlayCompletion();
                    return;
                }
                
                // The views are built only when absent; both listeners null them on teardown, so
                // each movie after one has ended gets a fresh layout added to the parent of the
                // activity's view.
                if(m_VideoView == null)
                {
                    Context pContext = AngelicaActivity.mThis.mView.getContext();
                    m_VideoViewParentLayout = new RelativeLayout(pContext);
                    ViewGroup group = (ViewGroup) AngelicaActivity.mThis.mView.getParent();
                    group.addView(m_VideoViewParentLayout);

                    RelativeLayout.LayoutParams VideoViewLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, 
                            RelativeLayout.LayoutParams.FILL_PARENT);
                    VideoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    
                    m_VideoView = new VideoView(AngelicaActivity.mThis.mView.getContext());
                    m_VideoViewParentLayout.addView(m_VideoView, VideoViewLayoutParams);
                    m_VideoView.setMediaController(null);
                }
    
                m_VideoView.setVideoPath(m_strFilePath);

                // Places the video surface on top of its window so it shows over the activity's
                // view.
                m_VideoView.setZOrderOnTop(true);

                m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        // Teardown removes the video view, detaches the layout from the activity
                        // view's parent and nulls both fields before signalling, so a later init
                        // builds them again.
                        m_VideoViewParentLayout.removeView(m_VideoView);
                        
                        m_VideoView = null;
                        
                        ViewGroup group = (ViewGroup) AngelicaActivity.mThis.mView.getParent();
                        group.removeView(m_VideoViewParentLayout);
                        m_VideoViewParentLayout = null;
                        
                        AMediaPlayer.nativeOnPlayCompletion();
                    }
                });

                // A touch tears the player down exactly like completion; returning false leaves
                // the event unconsumed.
                m_VideoView.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        m_VideoViewParentLayout.removeView(m_VideoView);
                        
                        m_VideoView = null;
                        
                        ViewGroup group = (ViewGroup) AngelicaActivity.mThis.mView.getParent();
                        group.removeView(m_VideoViewParentLayout);
                        m_VideoViewParentLayout = null;
                        
                        AMediaPlayer.nativeOnPlayCompletion();
                        
                        return false;
                    }
                });
            }
        }.init(strFilePath);
                
        AngelicaActivity.mThis.runOnUiThread(ui_thread);
        
        return true;
    }
    
    public void play()
    {
        Runnable ui_thread = new Runnable()
        {
            public void run()
            {
                if(AngelicaActivity.isSkipMoviePlayerUnShowMP4Logo)
                    return;
                
                // Covers play called after teardown, or when the skip setting kept the view from
                // being built.
                if(m_VideoView == null)
                    return;
                
                m_VideoView.start();
                m_VideoView.requestFocus();
            }
        };
                
        AngelicaActivity.mThis.runOnUiThread(ui_thread);
    }
}
