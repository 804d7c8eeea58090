package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its obfuscated name (android.support.v7.app.c),
 * which no served package has. The builder c.a hands each call to the platform AlertDialog.Builder.
 */
public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Closed only through its buttons. */
        public a a() {
            builder.setCancelable(false);
            return this;
        }

        /** The platform's alert icon. */
        public a b() {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            return this;
        }

        /** Cancelled by Back. */
        public a c() {
            builder.setCancelable(true);
            return this;
        }

        public AlertDialog d() {
            return builder.create();
        }
    }
}
