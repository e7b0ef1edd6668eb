/*
 * Stand-in for the support library's AlertDialog, by the one-letter names the app calls it by:
 * the framework's AlertDialog. Its builder a_2 takes a title (a(int)), a message (b(CharSequence)),
 * a view (a(View)), a positive button (a(OnClickListener), labelled OK), a negative button
 * (b(OnClickListener), labelled Cancel) and a cancel listener (a(OnCancelListener)); c() creates
 * the dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a_2 {
        private final Context context;
        private int titleResId;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public a_2 b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        public a_2 a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public a_2 b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public c c() {
            c dialog = new c(context);
            if (titleResId != 0) {
                dialog.setTitle(titleResId);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
