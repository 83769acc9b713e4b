/*
 * Shows a web page as an overlay over the running AngelicaActivity and removes it on the close
 * button or the back key. OpenUrl makes a new controller, stores it in mThis and builds the views
 * on the UI thread: a full-screen coloured frame holding a vertical layout with a close button
 * above the WebView, plus a centred spinner that is hidden when loading finishes. removeWebView
 * destroys the WebView, detaches the frame and clears mThis, which is how OnBackkeyPressed knows
 * whether an overlay is open.
 */
package com.dordenix.angelica;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WebViewController
{
    private static WebViewController mThis = null;
    private FrameLayout m_webLayout;
    private WebView m_webView;
    private Button m_backButton;
    private LinearLayout m_topLayout;
    private ProgressBar m_progressBar;

    public WebViewController()
    {
    }

    public static void OpenUrl(String strurl)
    {
        mThis = new WebViewController();
        mThis.doOpenURL(strurl);
    }

    /**
     * Returns true while an overlay exists, so the caller can treat the back press as handled;
     * with none open it returns false and leaves the press to the caller.
     */
    public static boolean OnBackkeyPressed()
    {
        if(mThis != null)
        {
            mThis.removeWebView();
            return true;
        }
        return false;

    }

    public void doOpenURL(String strURL)
    {
        final Activity activity = AngelicaActivity.mThis;
        // Views must be created on the UI thread, and the fields are assigned only when this
        // runnable runs, not when doOpenURL returns.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                m_webLayout = new FrameLayout(activity);
                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParam.gravity = Gravity.CENTER;
                m_webLayout.setBackgroundColor(Color.rgb(76, 172, 198));
                activity.addContentView(m_webLayout, layoutParam);

                m_webView = new WebView(activity);
                // JavaScript is enabled and zoom controls are built in, so pages can run scripts
                // and be zoomed.
                m_webView.getSettings().setJavaScriptEnabled(true);

                m_webView.getSettings().setSupportZoom(true);
                m_webView.getSettings().setBuiltInZoomControls(true);
                // The spinner is hidden once the page has loaded.
                m_webView.setWebChromeClient(new WebChromeClient()
                {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress)
                    {
                        if (newProgress == 100)
                            m_progressBar.setVisibility(View.GONE);
                    }
                });

                m_webView.loadUrl(strURL);
                m_webView.requestFocus();
                m_webView.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams paramsWebview = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                m_webView.setLayoutParams(paramsWebview);

                m_topLayout = new LinearLayout(activity);
                m_topLayout.setOrientation(LinearLayout.VERTICAL);

                m_backButton = new Button(activity);
                LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // RIGHT gravity in the vertical layout puts the close button at the top-right
                // corner.
                paramsButton.gravity = Gravity.RIGHT;
                m_backButton.setLayoutParams(paramsButton);
                m_backButton.setBackgroundResource(android.R.drawable.ic_delete);
                m_backButton.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        removeWebView();
                    }
                });

                m_progressBar = new ProgressBar(activity);
                m_progressBar.setVisibility(View.VISIBLE);


                m_topLayout.addView(m_backButton);
                // Order matters in the vertical layout: the button is added first so it sits above
                // the WebView.
                m_topLayout.addView(m_webView);

                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.gravity = Gravity.CENTER;
                m_progressBar.setLayoutParams(layout);

                m_webLayout.addView(m_topLayout);
                // Added last so the FrameLayout draws the spinner over the page.
                m_webLayout.addView(m_progressBar);
            }
        });
    }

    public void removeWebView()
    {
        m_webLayout.removeView(m_topLayout);
        m_topLayout.destroyDrawingCache();
        m_webLayout.removeView(m_progressBar);
        m_progressBar.destroyDrawingCache();
        m_topLayout.removeView(m_backButton);
        m_backButton.destroyDrawingCache();
        m_topLayout.removeView(m_webView);
        // destroy is called only after the WebView has been detached from its parent.
        m_webView.destroy();

        m_webLayout.setVisibility(View.GONE);
        // Removed too, so pages opened one after another leave no layouts behind.
        ((ViewGroup) m_webLayout.getParent()).removeView(m_webLayout);

        // Clearing mThis makes the next OnBackkeyPressed return false.
        mThis = null;
    }
}
