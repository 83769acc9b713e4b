/*
 * Overlays a native EditText on a chat box that the game draws, and keeps the two in step. The GL
 * thread calls update() with the box rectangle and font size. That call records a heartbeat and
 * posts apply() to the UI thread. apply() builds the overlay once per activity, positions it,
 * switches the window to adjust-nothing, and starts ImeHeight and a 500 ms watchdog. Typed text,
 * send actions, keyboard heights and closes go back to the GL thread through queueEvent and the
 * native callbacks. Only sBeat is written from the GL thread, which is why it is volatile.
 */
package com.dordenix.angelica;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Engine-drawn chat field backed by a native EditText overlay. The game
 *  heartbeats via update() while the field is visible; if no heartbeat
 *  arrives within BEAT_TIMEOUT_MS the watchdog hides the field and
 *  reports a close to native. */
class ChatField {
    /**
     * The watchdog checks every 500 ms, so the field closes somewhere between 2.5 s and about 3 s
     * after the last visible update.
     */
    private static final long BEAT_TIMEOUT_MS = 2500L;
    /**
     * The limit counts UTF-16 chars, and the LengthFilter runs before the surrogate filter.
     */
    private static final int MAX_LEN = 200;

    private static FrameLayout sRoot;
    private static EditText sEdit;
    /**
     * -1 means no mode is saved. hide() restores the mode only when it is 0 or more, so a repeated
     * hide does not apply it again.
     */
    private static int sSavedMode = -1;
    private static volatile long sBeat;
    /**
     * While this is set, afterTextChanged does not forward the change, so text the engine pushes
     * in is not echoed back as user input.
     */
    private static boolean sSilent;
    /**
     * Keeps at most one watchdog runnable posted at a time.
     */
    private static boolean sWatching;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * ImeHeight reports on the UI thread, and only when the height changes. The value is forwarded
     * to the GL thread for nativeOnIme.
     */
    private static final ImeHeight sIme = new ImeHeight(new ImeHeight.Listener() {
        @Override public void onHeight(final int h) {
            AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
                @Override public void run() { nativeOnIme(h); }
            });
        }
    });

    /** GL thread: rect/font valid only when visible. */
    static void update(final AngelicaActivity a, final boolean vis,
                       final int[] rect, final int fontPx) {
        // Only a visible update refreshes the heartbeat. A hidden update goes straight to hide()
        // in apply().
        if (vis) sBeat = SystemClock.uptimeMillis();
        // rect is read later on the UI thread, so apply() uses whatever values the array holds at
        // that moment.
        a.runOnUiThread(new Runnable() {
            @Override public void run() { apply(a, vis, rect, fontPx); }
        });
    }

    /** GL thread. */
    static void setText(Activity a, final String s) {
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                // If the overlay has not been created yet, the engine text is dropped.
                if (sEdit == null) return;
                String cur = sEdit.getText().toString();
                // Returning early on equal text keeps the caret and any in-progress composition
                // untouched.
                if (cur.equals(s)) return;
                // The finally block clears sSilent even if setText throws, so later user edits are
                // still reported.
                sSilent = true;
                // Puts the caret after the last character.
                try { sEdit.setText(s); sEdit.setSelection(sEdit.getText().length()); }
                finally { sSilent = false; }
            }
        });
    }

    static boolean isShown() {
        return sRoot != null && sRoot.getVisibility() == View.VISIBLE;
    }

    /** Called on the UI thread. */
    static boolean onBack() {
        // This only notifies native and consumes Back. It does not hide the field itself.
        if (!isShown()) return false;
        AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
            @Override public void run() { nativeOnClose(); }
        });
        return true;
    }

    private static void hide(AngelicaActivity a) {
        // The visibility test makes hide() cheap to repeat. The keyboard, system-bar and
        // soft-input-mode steps below still run on every call.
        if (sRoot != null && sRoot.getVisibility() != View.GONE) {
            View cur = a.getCurrentFocus();
            // The keyboard is dismissed only when the edit box holds focus.
            if (cur == sEdit) {
                InputMethodManager imm = (InputMethodManager)
                    a.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cur.getWindowToken(), 0);
                cur.clearFocus();
            }
            sRoot.setVisibility(View.GONE);
        }
        // stop() dismisses the keyboard popup and reports a height of 0 if a nonzero height was
        // last sent.
        sIme.stop();
        a.hideSystemBars();
        // Restores the mode saved when the field became visible, then marks it as no longer saved.
        if (sSavedMode >= 0) {
            a.getWindow().setSoftInputMode(sSavedMode);
            sSavedMode = -1;
        }
    }

    private static void apply(final AngelicaActivity a, boolean vis, int[] rect, int fontPx) {
        if (!vis) { hide(a); return; }
        // Does nothing until the activity has content and the GL view is attached. Later visible
        // updates retry.
        if (a.findViewById(android.R.id.content) == null
            || a.mView == null || a.mView.getParent() == null) return;
        // A root built for an activity that has ended stays in its views, and so does its keyboard
        // popup: the new activity gets its own.
        if (sRoot == null || sRoot.getContext() != a) { sIme.stop(); create(a); }
        // Covers a freshly created root, and one that was built but never attached.
        if (sRoot.getParent() == null) {
            a.addContentView(sRoot, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // rect and fontPx are in engine pixels, and f converts them to view pixels. With scale
        // 0.5, f is 2, and rect {100,50,300,90} gives l = ox+200, t = oy+100, w = 400, h = 80.
        float f = 1f / AngelicaActivity.mResolutionScale;
        // Offset by the GL view's position to get coordinates inside the
        // full-size overlay.
        int ox = a.mView.getLeft(), oy = a.mView.getTop();
        // Padding is 14/1080 of the view height: a 1080 px view gives 14, and a 720 px view gives
        // round(9.33) = 9.
        int pad = Math.round(a.mView.getHeight() * 14 / 1080f);
        int l = ox + Math.round(rect[0] * f);
        int t = oy + Math.round(rect[1] * f);
        int w = Math.round((rect[2] - rect[0]) * f);
        int h = Math.round((rect[3] - rect[1]) * f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sEdit.getLayoutParams();
        // Layout params are reassigned only when the bounds change, so steady per-frame updates do
        // not request a new layout.
        if (lp.leftMargin != l || lp.topMargin != t || lp.width != w || lp.height != h) {
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.leftMargin = l; lp.topMargin = t;
            lp.width = w; lp.height = h;
            sEdit.setLayoutParams(lp);
        }
        sEdit.setPadding(pad, 0, pad, 0);
        sEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx * f);

        // The mode is saved only on the hidden-to-visible transition, so the saved value is the
        // one from before the overlay and never ADJUST_NOTHING itself.
        if (sRoot.getVisibility() != View.VISIBLE) {
            // Keep the window from resizing while the field is shown;
            // ImeHeight reports the keyboard height instead. The previous
            // mode is restored in hide().
            sSavedMode = a.getWindow().getAttributes().softInputMode;
            a.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            sRoot.setVisibility(View.VISIBLE);
        }
        // start() returns at once when a popup already exists. Calling it on every visible update
        // retries a popup that failed to show.
        sIme.start(a);
        if (!sWatching) {
            sWatching = true;
            // The watchdog reposts itself while the field is shown, and it stops once the field is
            // hidden.
            sHandler.postDelayed(sWatchdog, 500);
        }
    }

    private static void create(Activity a) {
        sRoot = new FrameLayout(a);
        sRoot.setVisibility(View.GONE);
        final EditText e = new EditText(a);
        // With no background, only the engine-drawn box shows behind the text.
        e.setBackgroundResource(0);
        e.setSingleLine(true);
        e.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        e.setIncludeFontPadding(false);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0xFF9A9A9A);
        e.setHint("Nh\u1eadp tin nh\u1eafn...");
        e.setHighlightColor(0x66FFFF80);
        // IME_FLAG_NO_EXTRACT_UI keeps a landscape keyboard from replacing the game with a
        // full-screen edit box.
        e.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(MAX_LEN),
            // Drop surrogate-pair halves (emoji and other
            // supplementary-plane characters).
            new InputFilter() {
                @Override public CharSequence filter(CharSequence s, int st, int en,
                                                     Spanned d, int ds, int de) {
                    // Returning null tells the framework to keep the input as typed, so input
                    // without surrogates is accepted unchanged.
                    boolean hit = false;
                    for (int i = st; i < en; i++)
                        if (Character.isSurrogate(s.charAt(i))) { hit = true; break; }
                    if (!hit) return null;
                    // Rebuilds the input without surrogate halves. For example, a, an emoji, then
                    // b becomes "ab". Spans on the input are not carried over.
                    StringBuilder sb = new StringBuilder();
                    for (int i = st; i < en; i++)
                        if (!Character.isSurrogate(s.charAt(i))) sb.append(s.charAt(i));
                    return sb;
                }
            }
        });
        e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int after) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (sSilent) return;
                // The text is copied to a String on the UI thread before being handed to the GL
                // thread.
                final String v = s.toString();
                AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
                    @Override public void run() { nativeOnText(v); }
                });
            }
        });
        e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, KeyEvent k) {
                // A hardware Enter calls this on key down and again on key up: only the down sends.
                if (k != null && k.getAction() != KeyEvent.ACTION_DOWN) return true;
                // The soft keyboard's send action arrives with a null KeyEvent and reaches this
                // line. Returning true consumes the action.
                AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
                    @Override public void run() { nativeOnSend(); }
                });
                return true;
            }
        });
        sEdit = e;
        // Placeholder size; apply() sets the real bounds.
        sRoot.addView(e, new FrameLayout.LayoutParams(1, 1));
    }

    private static final Runnable sWatchdog = new Runnable() {
        @Override public void run() {
            // The flag is cleared first, so if this run does not repost, the next apply() starts a
            // new watchdog.
            sWatching = false;
            if (!isShown()) return;
            // For example, with the last beat at 10000 and a check at 12600, 2600 > 2500, so the
            // field closes.
            if (SystemClock.uptimeMillis() - sBeat > BEAT_TIMEOUT_MS) {
                // Heartbeat lost: hide the field and restore the window
                // params first, then tell native the field closed.
                hide(AngelicaActivity.mThis);
                AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
                    @Override public void run() { nativeOnClose(); }
                });
                return;
            }
            sWatching = true;
            sHandler.postDelayed(sWatchdog, 500);
        }
    };

    /**
     * All four are invoked on the GL thread through queueEvent.
     */
    public static native void nativeOnText(String s);
    public static native void nativeOnSend();
    public static native void nativeOnClose();
    public static native void nativeOnIme(int bottomPx);
}
