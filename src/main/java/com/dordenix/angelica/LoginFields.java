/*
 * Puts two native EditTexts, account and password, over the game's login screen at rectangles and
 * a font size sent by the game. update moves the call to the UI thread, where apply builds the
 * overlay for the current activity if needed. apply maps game pixels to device pixels through
 * mResolutionScale and mView's offset, then shows the fields and starts watching the keyboard
 * height. Typing, submit and keyboard height go back to native code through mView.queueEvent. Text
 * pushed in by the game through setText is hidden from the watcher by sSilent, so it does not echo
 * back.
 */
package com.dordenix.angelica;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

// Ô nhập tài khoản/mật khẩu là EditText Android phủ lên màn login, vị trí và
// cỡ chữ do game gửi sang.
class LoginFields {
    /**
     * The LengthFilter built from this applies to typing and to setText, so longer game text is
     * also cut to 64 chars.
     */
    private static final int MAX_LEN = 64;
    /**
     * Index 0 is the account field and 1 the password field; the same index is passed to
     * nativeOnText as which.
     */
    private static final EditText[] sEdit = new EditText[2];
    private static FrameLayout sRoot;
    /**
     * The TextWatcher fires inside setText on the same thread, so the flag is only true for that
     * synchronous span.
     */
    private static boolean sSilent; // khỏi dội ngược lên game khi set text từ code
    /**
     * Keyboard height changes are passed to native code through mView's event queue, which needs
     * AngelicaActivity.mThis to be set.
     */
    private static final ImeHeight sIme = new ImeHeight(new ImeHeight.Listener() {
        @Override
        public void onHeight(final int h) {
            AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnIme(h);
                }
            });
        }
    });

    // Chuyển sang luồng UI. rects: game px x1,y1,x2,y2 theo từng ô (T:0-3, M:4-7).
    static void update(final AngelicaActivity activity, final boolean show,
            final int[] rects, final int fontPx) {
        // Callable from any thread; all work, including building views, happens in apply on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                apply(activity, show, rects, fontPx);
            }
        });
    }

    // Đồng bộ text từ game vào ô
    static void setText(Activity activity, final int which, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An index outside 0..1, or fields not built yet, makes the call do nothing.
                if (which < 0 || which > 1 || sEdit[which] == null)
                    return;
                String old = sEdit[which].getText().toString();
                // Equal text is skipped, which avoids resetting the cursor and firing the watcher
                // for no change.
                if (old.equals(text))
                    return;
                sSilent = true;
                try {
                    sEdit[which].setText(text);
                    // This puts the cursor at the end of the new text.
                    sEdit[which].setSelection(sEdit[which].length());
                } finally {
                    sSilent = false;
                }
            }
        });
    }

    // Chạm vào game: bỏ focus ô nhập và ẩn bàn phím.
    static void onGameTouch(final Activity activity) {
        if (sRoot == null || sRoot.getVisibility() != View.VISIBLE)
            return;
        View f = activity.getCurrentFocus();
        // Only focus held by one of the two fields is dropped; focus on other views is left alone.
        if (f instanceof EditText && (f == sEdit[0] || f == sEdit[1])) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
            f.clearFocus();
        }
    }

    private static void apply(final AngelicaActivity activity, boolean show,
            int[] rects, int fontPx) {
        if (!show) {
            // Chỉ ẩn khi ô đang hiện
            if (sRoot != null && sRoot.getVisibility() != View.GONE) {
                View f = activity.getCurrentFocus();
                if (f == sEdit[0] || f == sEdit[1]) {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
                    f.clearFocus();
                }
                sRoot.setVisibility(View.GONE);
            }
            // This runs on every hide request, even when the overlay was already hidden, as does
            // the system-bar call.
            sIme.stop();
            // Ẩn lại thanh hệ thống
            activity.hideSystemBars();
            return;
        }
        // Tọa độ tính theo mView; chưa gắn vào cửa sổ thì bỏ qua.
        if (activity.findViewById(android.R.id.content) == null
                || activity.mView == null || activity.mView.getParent() == null)
            return;
        // A root built for an activity that has ended stays in its views, and so does its keyboard
        // popup: the new activity gets its own.
        if (sRoot == null || sRoot.getContext() != activity) {
            // A root belongs to one activity, so the old keyboard watcher stops before fields are
            // built for the new one.
            sIme.stop();
            create(activity);
        }
        if (sRoot.getParent() == null) // gắn lại nếu đã bị gỡ
            activity.addContentView(sRoot,
                    new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // With mResolutionScale 2, scale is 0.5, so a game x of 300 maps to 150 device px plus
        // mView's left edge.
        float scale = 1f / AngelicaActivity.mResolutionScale; // game px→device px
        int ox = activity.mView.getLeft();
        int oy = activity.mView.getTop();
        // Padding ~16 px theo chiều cao 1080 của game
        int pad = Math.round(activity.mView.getHeight() * 16 / 1080f);
        // Field i reads rects[4i] to rects[4i+3], so rects must hold at least 8 values.
        for (int i = 0; i < 2; i++) {
            // For rect 300,450,900,510 at scale 0.5 with mView at 0,0, this gives l=150, t=225,
            // w=300 and h=30.
            int l = Math.round(rects[i * 4] * scale) + ox;
            int t = Math.round(rects[i * 4 + 1] * scale) + oy;
            int w = Math.round((rects[i * 4 + 2] - rects[i * 4]) * scale);
            int h = Math.round((rects[i * 4 + 3] - rects[i * 4 + 1]) * scale);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sEdit[i].getLayoutParams();
            // Layout params are only set when something changed, which avoids a relayout on each
            // repeated update.
            if (lp.leftMargin != l || lp.topMargin != t || lp.width != w || lp.height != h) {
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.leftMargin = l;
                lp.topMargin = t;
                lp.width = w;
                lp.height = h;
                sEdit[i].setLayoutParams(lp);
            }
            // At a view height of 720, pad is round(720*16/1080) = round(10.67) = 11 px.
            sEdit[i].setPadding(pad, 0, pad, 0);
            // The font uses the same scale, so 36 game px becomes 18 device px at scale 0.5.
            sEdit[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx * scale);
        }
        sRoot.setVisibility(View.VISIBLE);
        sIme.start(activity); // theo dõi chiều cao bàn phím
    }

    private static void create(Activity activity) {
        sRoot = new FrameLayout(activity);
        // The root stays hidden until apply has placed the fields.
        sRoot.setVisibility(View.GONE);
        String[] hint = {"Tài khoản", "Mật khẩu"};
        for (int i = 0; i < 2; i++) {
            final int which = i;
            final EditText edit = new EditText(activity);
            edit.setBackgroundResource(0); // khỏi khung editbox mặc định của Android
            edit.setSingleLine(true);
            edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            edit.setIncludeFontPadding(false); // căn giữa thuần theo chiều cao ô
            edit.setTextColor(Color.rgb(0xff, 0xff, 0x80));
            edit.setHintTextColor(Color.rgb(0x9a, 0x9a, 0x9a));
            edit.setHint(hint[i]);
            edit.setHighlightColor(0x66ffff80);
            // NEXT on the account field and GO on the password field drive the editor action
            // below, and NO_EXTRACT_UI stops the keyboard from opening its full-screen editor.
            edit.setImeOptions((i == 0 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO)
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            int type = InputType.TYPE_CLASS_TEXT;
            if (i == 0)
                type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            else {
                type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                // The transformation method masks the typed characters on screen.
                edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            edit.setInputType(type);
            edit.setTypeface(Typeface.DEFAULT);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LEN)});
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int st, int c, int af) {
                }

                @Override
                public void onTextChanged(CharSequence s, int st, int b, int c) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (sSilent)
                        return;
                    // The Editable is copied to a String now, because the queued runnable runs
                    // later while the field may still change.
                    final String t = s.toString();
                    AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnText(which, t);
                        }
                    });
                }
            });
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                    // Any editor action on the account field moves focus to the password field;
                    // actionId is not checked.
                    if (which == 0) {
                        sEdit[1].requestFocus(); // chuyển sang ô mật khẩu
                        return true;
                    }
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // An action on the password field closes the keyboard, drops focus and tells
                    // native code to submit.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    AngelicaActivity.mThis.mView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnSubmit();
                        }
                    });
                    return true;
                }
            });
            sEdit[i] = edit;
            // The 1x1 size is a placeholder, and apply later casts these params to
            // FrameLayout.LayoutParams to set the real rectangle.
            sRoot.addView(edit, new FrameLayout.LayoutParams(1, 1)); // vị trí lo ở apply()
        }
    }

    /**
     * Called through mView.queueEvent, not on the UI thread.
     */
    public static native void nativeOnText(int which, String text);

    public static native void nativeOnSubmit();

    public static native void nativeOnIme(int height);
}
