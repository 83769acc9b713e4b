/*
 * Shows a text input box as an EditText inside an overlay layout added to the parent of the
 * activity's view, and lets other threads read and replace its text. createEditText converts the
 * given rectangle by the activity's resolution scale, replaces any box already shown, caps the
 * input length and raises the soft keyboard; destroyEditText hides the keyboard and removes the
 * overlay. The two view fields are read and changed only on the UI thread, either in posted tasks
 * or in getEditText's UI-thread branch. getEditText may be called from any thread and either reads
 * directly, waits briefly for the UI thread, or returns the last value read.
 */
package com.dordenix.angelica;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AUIEditBoxHelper
{
    public static native void nativeSetEditBoxHelperObject(AUIEditBoxHelper editBoxHelper);
    
    public static AUIEditBoxHelper mThis = null;
    private RelativeLayout          m_EditParentLayout;
    private EditText                m_EditText;
    public  static ReentrantLock    m_Lock  = new ReentrantLock();
    /**
     * Last text read by getEditText, starting empty; volatile so a value stored by one calling
     * thread is seen by the next. It is returned unchanged while paused, on timeout and on
     * interrupt.
     */
    private volatile String         m_strResult  = "";

    
    
    public void createEditText(int nLeft, int nTop, int nWidth, int nHeight, 
            String strText, int nTextColor, float fTextSize, boolean bIsPassword, boolean bIsMultiLines, int nMaxLength)
    {
        // 注意所有对UI界面的操作都要在UI线程中执行
        Runnable ui_thread = new Runnable()
        {
            int     m_nLeft;
            int     m_nTop;
            int     m_nWidth;
            int     m_nHeight;
            String  m_strText;
            int     m_nTextColor;
            float   m_fTextSize;
            boolean m_bIsPassword;
            boolean m_bIsMultiLines;
            int     m_nMaxLength;
            public Runnable init(int nLeft, int nTop, int nWidth, int nHeight, 
                    String strText, int nTextColor, float fTextSize, boolean bIsPassword, 
                    boolean bIsMultiLines, int nMaxLength)
            {
                // Position and size are divided by the resolution scale, and adding 0.5 before
                // truncation rounds to the nearest pixel. For example, with a scale of 2.0 a left
                // of 101 gives 101 × 0.5 + 0.5 = 51.0, so 51, and a left of 100 gives 50.5, so 50.
                float scale = 1.0f/AngelicaActivity.mResolutionScale;
                
                m_nLeft         = (int)(nLeft   * scale + 0.5f);
                m_nTop          = (int)(nTop    * scale + 0.5f);
                m_nWidth        = (int)(nWidth  * scale + 0.5f);
                m_nHeight       = (int)(nHeight * scale + 0.5f);
                m_strText       = strText;
                m_nTextColor    = nTextColor;
                m_fTextSize     = fTextSize;
                m_bIsPassword   = bIsPassword;
                m_bIsMultiLines = bIsMultiLines;
                m_nMaxLength    = nMaxLength;
                
                return this;
            }
            
            public void run()
            {
                Context pContext = AngelicaActivity.mThis.mView.getContext();
                    // 如果当前已经有一个EditText, 那么先删除掉
                    if(m_EditParentLayout != null)
                    {
                        // Only one box exists at a time: an earlier overlay is detached from its
                        // parent, if it has one, before a new one is built, so a second create
                        // without a destroy replaces the old box instead of stacking another.
                        ViewGroup mContainer = (ViewGroup)m_EditParentLayout.getParent();
                        if( null != mContainer )
                            mContainer.removeView(m_EditParentLayout);
                        
                        m_EditParentLayout = null;
                        m_EditText      = null;
                    }
                    
                    m_EditParentLayout = new RelativeLayout(pContext);
                    ViewGroup group = (ViewGroup) AngelicaActivity.mThis.mView.getParent();
                    group.addView(m_EditParentLayout);
                
                m_EditText = new EditText(pContext);

                RelativeLayout.LayoutParams EditLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, 
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                
                EditLayoutParams.leftMargin = m_nLeft;
                EditLayoutParams.topMargin  = m_nTop;
                
                m_EditParentLayout.addView(m_EditText, EditLayoutParams);

                if(!m_bIsMultiLines)
                    m_EditText.setSingleLine();
                m_EditText.setWidth(m_nWidth);
                m_EditText.setHeight(m_nHeight);
                // Resource 0 removes the default background and the padding is zeroed, so the text
                // fills the given rectangle with no frame.
                m_EditText.setBackgroundResource(0);
                m_EditText.setPadding(0, 0, 0, 0);
                m_EditText.setText(m_strText);
                
                DisplayMetrics dm = new DisplayMetrics();
                AngelicaActivity.mThis.getWindowManager().getDefaultDisplay().getMetrics(dm);
                // setTextSize(float) takes scaled pixels, so dividing by scaledDensity makes the
                // drawn size equal the given pixel value; for example, 36 with a scaledDensity of
                // 3 becomes 12 sp, which is drawn at 36 pixels.
                float fontsize = m_fTextSize/dm.scaledDensity;
                m_EditText.setTextSize(fontsize);
                m_EditText.setTypeface(Typeface.DEFAULT);
                m_EditText.setIncludeFontPadding(false);
                m_EditText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                m_EditText.setTextColor(m_nTextColor);
                m_EditText.requestFocus();
                
                // The input type stays plain text, with the multi-line flag and the password
                // variation added only when requested.
                int nInputTypeMasks = InputType.TYPE_CLASS_TEXT;
                if(m_bIsMultiLines)
                    nInputTypeMasks = nInputTypeMasks | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                if(m_bIsPassword)
                {
                    m_EditText.setTransformationMethod(new PasswordTransformationMethod());
                    nInputTypeMasks = nInputTypeMasks | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                m_EditText.setInputType(nInputTypeMasks);
                
                m_EditText.addTextChangedListener(new TextWatcher()
                {
                    // Set by onTextChanged and consumed by afterTextChanged, because the text may
                    // be edited only in the latter callback.
                    private int m_nDeleteStart;
                    private int m_nDeleteCount;
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if(m_nDeleteCount > 0)
                        {
                            int nDeleteEnd = m_nDeleteStart + m_nDeleteCount;
                            // This delete re-enters the watcher as a change with nothing inserted,
                            // which sets the delete count to 0, so the nested afterTextChanged
                            // removes nothing and the trimming does not loop.
                            s.delete(m_nDeleteStart, nDeleteEnd);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        int nNewLength = s.toString().length();
                        if(nNewLength > m_nMaxLength)
                        {
                            // Removes the overflow from the end of the inserted run. For example,
                            // with max 10, 9 existing chars and 3 inserted at position 9: the
                            // count is 2 and the start is 9 + 3 - 2 = 10. Chars 10 and 11 are
                            // deleted, keeping the first inserted char. A text already past the
                            // limit loses at most the inserted run, never chars it held before.
                            m_nDeleteCount  = Math.min(nNewLength - m_nMaxLength, count);
                            m_nDeleteStart  = start + count - m_nDeleteCount;
                        }
                        else
                        {
                            m_nDeleteStart  = 0;
                            m_nDeleteCount  = 0;
                        }
                    }});

                m_EditText.setSelection(m_strText.length());
                
                InputMethodManager imm = (InputMethodManager)pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED asks for the keyboard to stay open until it is explicitly
                    // hidden, as destroyEditText does.
                    imm.showSoftInput(m_EditText, InputMethodManager.SHOW_FORCED);
            }

            
        }.init(nLeft, nTop, nWidth, nHeight, 
                strText, nTextColor, fTextSize, bIsPassword, bIsMultiLines, nMaxLength);
        
        AngelicaActivity.mThis.runOnUiThread(ui_thread);
    }

    public void destroyEditText()
    {
        Runnable ui_thread = new Runnable()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager)AngelicaActivity.mThis.mView.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);

               
                // Returns early when no box is shown, so calling destroy twice, or before any
                // create, does nothing.
                if(null == m_EditText || null == m_EditParentLayout )
                    return;

                // The keyboard is hidden first, while the EditText is still attached and has a
                // window token.
                imm.hideSoftInputFromWindow(m_EditText.getWindowToken(), 0);
                
                ViewGroup mContainer = (ViewGroup)AngelicaActivity.mThis.mView.getParent();
                mContainer.removeView(m_EditParentLayout);
                
                m_EditParentLayout.removeView(m_EditText);
                m_EditText      = null;
                m_EditParentLayout  = null;
            }
        };
        
        AngelicaActivity.mThis.runOnUiThread(ui_thread);
    }

    public void setEditText(String strText)
    {
        Runnable ui_thread = new Runnable()
        {
            String m_strText;
            public Runnable init(String strText)
            {
                m_strText = strText;
                return this;
            }
            public void run()
            {
                // setText passes through the length watcher as one insert at 0, so a longer
                // replacement is cut to the maximum: with max 10 and 14 chars, the count is 4 and
                // the start is 10, deleting chars 10 to 13. The caret then moves to the end.
                m_EditText.getText().clear();
                m_EditText.setText(m_strText);
                m_EditText.setSelection(m_EditText.length());
            }
        }.init(strText);
                
        AngelicaActivity.mThis.runOnUiThread(ui_thread);
    }
    
    public String getEditText()
    {
        // 系统开始暂停/恢复时，
        // 阻止所有可能造成dalvik堵塞的问题
        // 当前解决方案：先获取一次系统数据，
                     // 在暂停/恢复流程中，将不会阻塞等待同步数据，将返回上一次系统数据
        if(AngelicaActivity.mIsPaused)
            return m_strResult;
        
        // On the UI thread the view is read directly and the cache updated, with no task and no
        // wait.
        if (Looper.myLooper() == Looper.getMainLooper()) 
        {//UI thread 
            if (m_EditText != null) 
            {
                m_strResult = m_EditText.getText().toString();
            }
            else
                m_strResult = "";
            
            return m_strResult;
        }
        
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-slot array carries the result out of the anonymous task, whose captured locals
        // cannot be assigned; the latch makes the task's write visible once await returns true.
        final String[] out = new String[1]; // 仅用于传递结果
        AngelicaActivity.mThis.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    out[0] = (m_EditText != null)
                            ? m_EditText.getText().toString()
                            : "";
                }
                finally
                {
                    // Counting down in finally releases the waiting thread even if reading the
                    // text throws.
                    latch.countDown();
                }
                
            }
        });
        
        //需要设置过期时间
        try 
        {
            // Waits at most one second; on timeout the cached value is kept, and a late result is
            // then lost because only this thread copies out[0] into the cache.
            if ( latch.await(1, TimeUnit.SECONDS) && out[0] != null) 
            {
                m_strResult = out[0];
            }
        } 
        catch (InterruptedException e) 
        {
            // An interrupt is only logged, and the cached value is returned as for a timeout.
            e.printStackTrace();
        }       
        
        return m_strResult;
        
    }
}
