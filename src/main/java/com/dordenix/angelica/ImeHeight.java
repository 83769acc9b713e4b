package com.dordenix.angelica;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/** Keyboard height tracker. An invisible, zero-width, resizing popup
 *  follows the IME; its visible display frame gives the keyboard's
 *  overlap with the GL view. Reports that height scaled by
 *  mResolutionScale, or 0 when the overlap is under 1/8 of the view. */
class ImeHeight {
    interface Listener { void onHeight(int bottomPx); }

    private final Listener mListener;
    private PopupWindow mPopup;
    /**
     * -1 until the first send, so the first height, even 0, always reaches the listener.
     */
    private int mSent = -1;

    ImeHeight(Listener listener) { mListener = listener; }

    /**
     * Only changed heights are forwarded.
     */
    private void send(int bottomPx) {
        if (bottomPx == mSent) return;
        mSent = bottomPx;
        mListener.onHeight(bottomPx);
    }

    /** UI thread, field visible. */
    void start(final AngelicaActivity a) {
        if (mPopup != null) return;
        final View host = new View(a);
        // Zero width keeps it invisible; full height lets its frame follow the keyboard top.
        final PopupWindow pw = new PopupWindow(host, 0, ViewGroup.LayoutParams.MATCH_PARENT, false);
        pw.setBackgroundDrawable(new ColorDrawable(0));
        // The popup resizes with the keyboard while the activity does not.
        pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Neither focusable nor touchable, so input keeps going to the chat field and the game.
        pw.setFocusable(false);
        pw.setTouchable(false);
        host.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (a.mView == null || a.mView.getHeight() <= 0) return;
                Rect r = new Rect();
                host.getWindowVisibleDisplayFrame(r);
                int[] loc = new int[2];
                a.mView.getLocationOnScreen(loc);
                int bottom = loc[1] + a.mView.getHeight();
                // Part of the GL view below the visible frame = keyboard.
                int inset = bottom - r.bottom;
                // Overlaps under 1/8 of the view are reported as 0, which means under 135 px for a
                // 1080 px tall view.
                if (inset < a.mView.getHeight() / 8) inset = 0;
                // Converted back to engine pixels, the inverse of ChatField's 1/mResolutionScale.
                send(Math.round(inset * AngelicaActivity.mResolutionScale));
            }
        });
        try {
            pw.showAtLocation(a.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            mPopup = pw;
        } catch (RuntimeException e) {
            // e.g. BadTokenException if the activity is mid-teardown; the
            // next visible update retries.
        }
    }

    /** UI thread. */
    void stop() {
        if (mPopup != null) {
            try { mPopup.dismiss(); } catch (RuntimeException ignored) {}
            mPopup = null;
        }
        // Native always ends at 0 after stop(), even if no popup was ever shown.
        if (mSent != 0) send(0);
    }
}
