/*
 * Shows a modal alert dialog and blocks the caller until a button is pressed or a timeout fires,
 * then returns the result as an AMessageReturn ordinal. createMessageBox posts the dialog's
 * creation to the UI thread, schedules a delayed MID_DISMISS_DIALOG on mHandler, and waits on
 * mMessageBoxIsShowing. The button listeners, or dismissMessageBox on timeout, clear that flag and
 * set mMessageReturnValue. Off the main thread the wait polls every 2 ms; on the main thread it
 * runs the main looper itself and leaves it through a thrown LeaveLoop.
 */
package com.dordenix.angelica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageBoxHelper {
    /**
     * The button listeners reach the state through this static rather than the enclosing instance,
     * so it must refer to this helper before any button is clicked.
     */
    public static MessageBoxHelper mThis = null;
    /**
     * Return codes as AMessageReturn ordinals, by style row and button column (0 positive, 1
     * negative): style 2 with the positive button gives YES, ordinal 3.
     */
    int[][] ButtonMegReturn;
    /**
     * Button labels indexed like ButtonMegReturn; column 1 is unused for style 0, which has only a
     * positive button.
     */
    String[][] ButtonStrs;
    private AlertDialog mAlertDialog;
    public Handler mHandler;
    /**
     * Volatile because the UI thread writes it while the waiting thread polls it.
     */
    private volatile boolean mMessageBoxIsShowing;
    private volatile int mMessageReturnValue;
    /**
     * Row into ButtonMegReturn that the button listeners read when a button is clicked.
     */
    public int mMessageStyle;

    public enum AMessageStyle {
        AMessageStyle_OK,
        AMessageStyle_OK_CANCLE,
        AMessageStyle_YES_NO
    }

    public enum AMessageReturn {
        AMessageReturn_OK,
        AMessageReturn_CANCLE,
        AMessageReturn_NO,
        AMessageReturn_YES,
        AMessageReturn_OHTER
    }

    public enum MsgID {
        MID_DISMISS_DIALOG
    }

    /** Thrown on the main thread to leave the Looper.loop that createMessageBox waits in. */
    private static class LeaveLoop extends RuntimeException {
    }

    public static native void nativeSetMessageBoxHelperObject(MessageBoxHelper messageBoxHelper);

    public MessageBoxHelper() {
        this.ButtonStrs = new String[3][2];
        this.ButtonMegReturn = new int[][]{
                {AMessageReturn.AMessageReturn_OK.ordinal(), AMessageReturn.AMessageReturn_CANCLE.ordinal()},
                {AMessageReturn.AMessageReturn_OK.ordinal(), AMessageReturn.AMessageReturn_CANCLE.ordinal()},
                {AMessageReturn.AMessageReturn_YES.ordinal(), AMessageReturn.AMessageReturn_NO.ordinal()}};
        this.mAlertDialog = null;
        this.mMessageBoxIsShowing = false;
        this.mMessageStyle = AMessageStyle.AMessageStyle_OK.ordinal();
        this.mMessageReturnValue = AMessageReturn.AMessageReturn_OHTER.ordinal();
        // The no-argument Handler binds to the constructing thread's looper, so the timeout
        // message is handled on that thread.
        this.mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg != null) {
                    // msg.what indexes MsgID, whose only value is MID_DISMISS_DIALOG, ordinal 0.
                    switch (MsgID.values()[msg.what]) {
                        case MID_DISMISS_DIALOG:
                            MessageBoxHelper.this.dismissMessageBox();
                            return;
                        default:
                            return;
                    }
                }
            }
        };
        // OK and Cancel label both OK styles; Yes and No label the yes/no pair.
        this.ButtonStrs[0][0] = PlatformString.GetString(AngelicaActivity.CurrentLocale, PlatformString.MB_OK).toString();
        this.ButtonStrs[0][1] = PlatformString.GetString(AngelicaActivity.CurrentLocale, PlatformString.MB_CANCEL).toString();
        this.ButtonStrs[1][0] = PlatformString.GetString(AngelicaActivity.CurrentLocale, PlatformString.MB_OK).toString();
        this.ButtonStrs[1][1] = PlatformString.GetString(AngelicaActivity.CurrentLocale, PlatformString.MB_CANCEL).toString();
        this.ButtonStrs[2][0] = PlatformString.GetString(AngelicaActivity.CurrentLocale, PlatformString.MB_YES).toString();
        this.ButtonStrs[2][1] = PlatformString.GetString(AngelicaActivity.CurrentLocale, PlatformString.MB_NO).toString();
    }

    public int createMessageBox(String strTitle, String strMessage, int nStyle, int nTimeout) {
        // Only styles 0 to 2 and a non-negative timeout are accepted; anything else returns OHTER
        // at once and shows no dialog.
        if (nStyle < AMessageStyle.AMessageStyle_OK.ordinal() || nStyle > AMessageStyle.AMessageStyle_YES_NO.ordinal() || nTimeout < 0) {
            return AMessageReturn.AMessageReturn_OHTER.ordinal();
        }
        // Set before posting so that the listeners map a click through the right row.
        this.mMessageStyle = nStyle;
        // Raised before posting, so the wait loop cannot end before the UI thread has built the
        // dialog.
        this.mMessageBoxIsShowing = true;
        AngelicaActivity.mThis.runOnUiThread(new Runnable() {
            String mMessage;
            int mTimeout;
            String mTitle;
            int mType;

            // The anonymous Runnable cannot take constructor arguments, so init copies them and
            // returns the same object.
            public Runnable init(String strTitle, String strMessage, int nStyle, int nTimeout) {
                this.mTitle = strTitle;
                this.mMessage = strMessage;
                this.mType = nStyle;
                this.mTimeout = nTimeout;
                return this;
            }

            public void run() {
                // A dialog still on screen from an earlier call is closed before it is replaced.
                if (MessageBoxHelper.this.mAlertDialog != null && MessageBoxHelper.this.mAlertDialog.isShowing()) {
                    MessageBoxHelper.this.mAlertDialog.dismiss();
                }
                MessageBoxHelper.this.mAlertDialog = MessageBoxHelper.this.createAlertDialog(AngelicaActivity.mThis, this.mTitle, this.mMessage, this.mType);
                // The delay is in milliseconds; a timeout of 0 dismisses the box as soon as the
                // handler runs, which yields NO.
                MessageBoxHelper.this.mHandler.sendEmptyMessageDelayed(MsgID.MID_DISMISS_DIALOG.ordinal(), this.mTimeout);
            }
        }.init(strTitle, strMessage, nStyle, nTimeout));
        // Block until a button is pressed or the timeout dismisses the dialog.
        while (this.mMessageBoxIsShowing) {
            // On the main thread, the main looper is run here so the posted dialog and its clicks
            // can still be processed. Looper.loop never returns by itself: the dialog's dismiss
            // leaves it by throwing, and the loop condition is then checked again.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the UI thread runOnUiThread has already run the Runnable synchronously, so
                // mAlertDialog is set here.
                this.mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        throw new LeaveLoop();
                    }
                });
                try {
                    Looper.loop();
                } catch (LeaveLoop e) {
                }
            } else {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                    // An interrupted sleep ends the wait early with OHTER, while the dialog may
                    // still be showing.
                    return AMessageReturn.AMessageReturn_OHTER.ordinal();
                }
            }
        }
        return this.mMessageReturnValue;
    }

    public void dismissMessageBox() {
        AngelicaActivity.mThis.runOnUiThread(new Runnable() {
            public void run() {
                if (MessageBoxHelper.this.mAlertDialog != null && MessageBoxHelper.this.mAlertDialog.isShowing()) {
                    MessageBoxHelper.this.mAlertDialog.dismiss();
                    // A timeout reports NO whatever the style, so an OK-only box that times out
                    // returns ordinal 2.
                    MessageBoxHelper.this.mMessageReturnValue = AMessageReturn.AMessageReturn_NO.ordinal();
                    // The flag is cleared only if the dialog was still showing; if a button
                    // already closed it, the stored result stays.
                    MessageBoxHelper.this.mMessageBoxIsShowing = false;
                }
            }
        });
    }

    public AlertDialog createAlertDialog(Context context, String strTitle, String strMessage, int nStyle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(strTitle);
        builder.setMessage(strMessage);
        // nStyle picks the label row; a positive button is always added.
        String strPositiveButton = this.ButtonStrs[nStyle][0];
        String strNegativeButton = this.ButtonStrs[nStyle][1];
        builder.setPositiveButton(strPositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The result is taken from the stored style, not nStyle; the pending timeout
                // message is then removed so it cannot overwrite the result.
                MessageBoxHelper.mThis.mMessageReturnValue = MessageBoxHelper.this.ButtonMegReturn[MessageBoxHelper.mThis.mMessageStyle][0];
                MessageBoxHelper.mThis.mMessageBoxIsShowing = false;
                MessageBoxHelper.mThis.mHandler.removeMessages(MsgID.MID_DISMISS_DIALOG.ordinal());
            }
        });
        // Only the OK-only style goes without a negative button.
        if (nStyle != AMessageStyle.AMessageStyle_OK.ordinal()) {
            builder.setNegativeButton(strNegativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    MessageBoxHelper.mThis.mMessageReturnValue = MessageBoxHelper.this.ButtonMegReturn[MessageBoxHelper.mThis.mMessageStyle][1];
                    MessageBoxHelper.mThis.mMessageBoxIsShowing = false;
                    MessageBoxHelper.mThis.mHandler.removeMessages(MsgID.MID_DISMISS_DIALOG.ordinal());
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        // Neither a tap outside the dialog nor Back closes it, so the wait ends only through a
        // button or the timeout.
        alertDialog.setCancelable(false);
        alertDialog.show();
        return alertDialog;
    }
}
