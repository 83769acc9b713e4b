package com.dordenix.angelica;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import java.io.File;

/**
 * The launcher activity: installs crash and perf reporting, hands the helpers to the engine, shows
 * the launch screen while DataUpdater syncs the data, then shows the game view.
 */
public class AngelicaActivity extends Activity
{
    static {
        // Dependencies are loaded before the client library.
        System.loadLibrary("c++_shared");
        System.loadLibrary("fmod");
        System.loadLibrary("JadeDynastyClient");
    }

    /**
     * Set in onCreate rather than in initializers: a host that replaces the static initializer
     * (the engine's stand-in) still gets them.
     */
    public static AngelicaActivity mThis;
    public static float mResolutionScale;
    public static String mSDCardRootDir;
    public static AssetManager mAssetManager;
    public static volatile boolean mIsPaused;
    public static boolean isSkipMoviePlayerUnShowMP4Logo;
    public static int CurrentLocale;

    public AngelicaView mView;
    private DataUpdater mUpdater;

    public static native void nativeInit(int width, int height, AssetManager am, String baseDir);
    public static native void nativeStep();
    public static native void nativeBackgroundTimeout();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mThis = this;
        mResolutionScale = 1.0f; // the engine renders at the display's size
        File root = getExternalFilesDir(null);
        mSDCardRootDir = (root != null ? root : getFilesDir()).getAbsolutePath();
        mAssetManager = getAssets();
        isSkipMoviePlayerUnShowMP4Logo = false;
        CurrentLocale = 0;

        CrashReporter.install(this, getFilesDir().getAbsolutePath());
        PerfReporter.install(this, getFilesDir().getAbsolutePath());
        PackageReplacedReceiver.clear(this);

        // MessageBoxHelper makes its Handler here, on the main thread.
        MessageBoxHelper.mThis = new MessageBoxHelper();
        MessageBoxHelper.nativeSetMessageBoxHelperObject(MessageBoxHelper.mThis);
        AMediaPlayer.mThis = new AMediaPlayer();
        AMediaPlayer.nativeSetMediaPlayerObject(AMediaPlayer.mThis);
        AUIEditBoxHelper.mThis = new AUIEditBoxHelper();
        AUIEditBoxHelper.nativeSetEditBoxHelperObject(AUIEditBoxHelper.mThis);
        AngelicaSensorManager.Init(this);

        LaunchScreen.attach(this);
        mUpdater = new DataUpdater(this, new Runnable() {
            public void run() { onReady(); }
        });
        mUpdater.start();
    }

    // UI thread, once the data is ready.
    private void onReady()
    {
        mView = new AngelicaView(this);
        setContentView(mView);
        // setContentView dropped the launch screen: put it back on top, then fade it out.
        LaunchScreen.reattach(this);
        LaunchScreen.hide();
    }

    public Point getRenderSize()
    {
        Point pt = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(pt);
        return pt;
    }

    public void hideSystemBars()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** The engine is initialised once per process: a lost GL context relaunches the app anew. */
    static void restartApp()
    {
        Intent launch = mThis.getPackageManager().getLaunchIntentForPackage(mThis.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mThis.startActivity(launch);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mIsPaused = true;
        if (mView != null)
            mView.onPause();
        PerfReporter.flush();
        PerfReporter.stopEnv();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mIsPaused = false;
        if (mView != null)
            mView.onResume();
        PerfReporter.startEnv();
        hideSystemBars();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        KeepAliveService.onShown(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        KeepAliveService.onHidden(this);
    }

    @Override
    protected void onDestroy()
    {
        mUpdater.cancel();
        LaunchScreen.hide(); // a new start builds its own
        AngelicaSensorManager.Release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if (ChatField.onBack() || WebViewController.OnBackkeyPressed())
            return;
        super.onBackPressed();
    }
}
