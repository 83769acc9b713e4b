/*
 * Builds a full-screen loading overlay once and stacks it over the activity's content, with a
 * background image, a text-and-percent row, a thin progress bar and a row of up to three buttons
 * anchored at the bottom. All state is static, so every method works on the one overlay built by
 * attach. After hide clears sRoot and sButtons, the update methods do nothing until attach or
 * reattach builds a new overlay. Views are created and changed here, so calls belong on the UI
 * thread.
 */
package com.dordenix.angelica;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

// Màn mở đầu dựng bằng Java trước khi game vẽ: ảnh nền launch_bg + bar tiến
// độ + các nút hành động.
class LaunchScreen {
    /**
     * A non-null sRoot means an overlay is built and not yet hidden; setProgress and setError
     * check it, while the button methods check sButtons instead.
     */
    private static FrameLayout sRoot;
    private static TextView sText, sPct;
    private static ProgressBar sBar;
    private static LinearLayout sButtons;
    /**
     * The array itself is kept for the whole process, and each attach fills its three slots with
     * new Buttons.
     */
    private static Button[] sBtn = new Button[3];

    static void attach(Activity activity) {
        // While an overlay exists, a second attach does nothing, so it cannot stack a duplicate
        // over the content.
        if (sRoot != null)
            return;
        // Every size below is dp times density, truncated to int; at density 2.75, 48 dp gives 132
        // px.
        float dp = activity.getResources().getDisplayMetrics().density;
        sRoot = new FrameLayout(activity);
        sRoot.setBackgroundColor(Color.BLACK); // nền đen khi chưa có ảnh
        sRoot.setClickable(true); // chặn chạm xuyên xuống view bên dưới
        Bitmap bg = loadBackground();
        if (bg != null) {
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP); // phủ kín màn hình
            img.setImageBitmap(bg);
            sRoot.addView(img,
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // [chữ ................ %]
        // [========= bar =========]
        // [        nút          ]
        // neo ở đáy màn hình
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        // The padding is 48 dp on each side and 28 dp at the bottom, with none at the top.
        bottom.setPadding((int) (48 * dp), 0, (int) (48 * dp), (int) (28 * dp));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // With width 0 and weight 1, the status text takes all the row width that the wrap-content
        // percent label leaves.
        sText = makeText(activity, "Starting...", Gravity.LEFT);
        sPct = makeText(activity, "0%", Gravity.RIGHT);
        row.addView(sText,
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(sPct,
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bottom.addView(row);
        // The horizontal style is needed for a determinate bar that setMax and setProgress fill.
        sBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        sBar.setMax(100);
        sBar.setProgress(0);
        // The ClipDrawable shows, from the left, only the share of the gold fill that matches its
        // level, so the bar grows with progress.
        ClipDrawable fill = new ClipDrawable(new ColorDrawable(Color.rgb(230, 190, 90)),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable track = new LayerDrawable(new Drawable[]{
                new ColorDrawable(Color.argb(160, 20, 20, 28)), fill});
        // The ProgressBar finds its layers by these ids and sets the clip level on the layer
        // tagged progress.
        track.setId(0, android.R.id.background);
        track.setId(1, android.R.id.progress);
        sBar.setProgressDrawable(track);
        LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(MATCH_PARENT, (int) (6 * dp));
        lpBar.topMargin = (int) (6 * dp);
        bottom.addView(sBar, lpBar);
        sButtons = new LinearLayout(activity);
        sButtons.setOrientation(LinearLayout.HORIZONTAL);
        sButtons.setGravity(Gravity.CENTER);
        // The row and each button start as GONE, so nothing shows until showButtons runs.
        sButtons.setVisibility(View.GONE);
        for (int i = 0; i < sBtn.length; i++) {
            sBtn[i] = new Button(activity);
            sBtn[i].setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.leftMargin = lp.rightMargin = (int) (6 * dp);
            sButtons.addView(sBtn[i], lp);
        }
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lpBtn.gravity = Gravity.CENTER_HORIZONTAL;
        lpBtn.topMargin = (int) (10 * dp);
        bottom.addView(sButtons, lpBtn);
        sRoot.addView(bottom,
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // addContentView puts the overlay on top of the content already set, so it covers the game
        // view.
        activity.addContentView(sRoot,
                new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // Gắn lại vào content nếu đã bị gỡ; chưa có thì dựng mới.
    static void reattach(Activity activity) {
        // This covers both cases: no overlay yet, or an overlay that still exists but was taken
        // out of its parent.
        if (sRoot == null)
            attach(activity);
        else if (sRoot.getParent() == null)
            activity.addContentView(sRoot,
                    new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // Hiện một nút hành động dưới bar.
    static void showButton(String label, final Runnable onClick) {
        showButtons(new String[]{label}, new Runnable[]{onClick});
    }

    // Nhiều nút cùng lúc, tối đa 3.
    static void showButtons(String[] labels, final Runnable[] actions) {
        // Once hide has cleared sButtons, button requests are dropped.
        if (sButtons == null)
            return;
        // Every slot is visited: slots with a label are shown and slots past the labels are
        // hidden. With two labels, slots 0 and 1 show and slot 2 is GONE. Labels past the third
        // are ignored, and actions needs at least as many entries as the labels used.
        for (int i = 0; i < sBtn.length; i++) {
            if (i < labels.length) {
                // Each slot captures its own action, and each call replaces the earlier click
                // listener.
                final Runnable r = actions[i];
                sBtn[i].setText(labels[i]);
                sBtn[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        r.run();
                    }
                });
                sBtn[i].setVisibility(View.VISIBLE);
            } else {
                sBtn[i].setVisibility(View.GONE);
            }
        }
        sButtons.setVisibility(View.VISIBLE);
    }

    static void hideButton() {
        if (sButtons != null)
            sButtons.setVisibility(View.GONE);
    }

    // percent < 0: chỉ đổi chữ; text null: giữ chữ cũ
    static void setProgress(int percent, String text) {
        if (sRoot == null)
            return;
        if (percent >= 0) {
            // Only the top is clamped, because negative values skip this block; 150 shows as 100%.
            int p = Math.min(100, percent);
            sBar.setProgress(p);
            sPct.setText(p + "%");
        }
        if (text != null) {
            // This resets the colour, since setError may have left the text red.
            sText.setTextColor(Color.rgb(240, 230, 200));
            sText.setText(text);
        }
    }

    // Báo lỗi: chữ đỏ, giữ nguyên bar
    static void setError(String text) {
        if (sRoot == null)
            return;
        sText.setTextColor(Color.rgb(255, 110, 100));
        sText.setText(text);
        // The percent stays empty until a later setProgress passes a percent of 0 or more.
        sPct.setText("");
    }

    static void hide() {
        // A local copy is kept because sRoot is cleared before the fade ends.
        final FrameLayout root = sRoot;
        if (root == null)
            return;
        // Clearing both at once turns later updates into no-ops and lets attach build a new
        // overlay while the old one still fades.
        sRoot = null;
        sButtons = null;
        // After a 250 ms fade to transparent, the end action takes the old root out of its parent.
        root.animate().alpha(0).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) root.getParent();
                if (parent != null)
                    parent.removeView(root);
            }
        }).start();
    }

    private static TextView makeText(Activity activity, String s, int gravity) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setGravity(gravity);
        t.setTextColor(Color.rgb(240, 230, 200));
        // Sizing in sp lets the label follow the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setShadowLayer(3, 1, 1, Color.BLACK);
        return t;
    }

    private static Bitmap loadBackground() {
        // Files in the external data dir come first, jpg before png, and the first one that
        // decodes wins.
        String dir = AngelicaActivity.mSDCardRootDir + "/es/ui_m/";
        for (String n : new String[]{"launch_bg.jpg", "launch_bg.png"}) {
            File f = new File(dir + n);
            if (f.isFile()) {
                try {
                    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // A null result means the file did not decode, so the next name is tried.
                    if (b != null)
                        return b;
                } catch (Throwable ignore) {
                }
            }
        }
        try (InputStream in = AngelicaActivity.mAssetManager.open("launch_bg.jpg")) { // mặc định trong asset
            // This may return null. attach then adds no image and the black background stays.
            // The stream is closed even when decoding throws.
            return BitmapFactory.decodeStream(in);
        } catch (Throwable ignore) {
        }
        // Neither the external files nor the asset gave a bitmap, so attach keeps the plain black
        // background.
        return null;
    }
}
