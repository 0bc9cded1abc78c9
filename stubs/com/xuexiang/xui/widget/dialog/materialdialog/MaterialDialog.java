package com.xuexiang.xui.widget.dialog.materialdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Replacement for XUI's MaterialDialog (not served): the Builder calls the app makes, on top of
 * the platform's AlertDialog.
 */
public class MaterialDialog {
    private final AlertDialog mDialog;

    public interface SingleButtonCallback {
        /**
         * The which argument is the platform's button code, DialogInterface.BUTTON_POSITIVE,
         * whereas XUI's MaterialDialog passes a DialogAction value to this callback.
         */
        void onClick(MaterialDialog dialog, int which);
    }

    private MaterialDialog(Builder builder) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.mContext)
                .setTitle(builder.mTitle)
                .setMessage(builder.mContent);
        if (builder.mPositiveText != null) {
            dialogBuilder.setPositiveButton(builder.mPositiveText, (DialogInterface dialog, int which) -> {
                if (builder.mOnPositive != null) {
                    builder.mOnPositive.onClick(this, which);
                }
            });
        }
        if (builder.mNegativeText != null) {
            dialogBuilder.setNegativeButton(builder.mNegativeText, null);
        }
        mDialog = dialogBuilder.create();
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private SingleButtonCallback mOnPositive;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder positiveText(CharSequence positiveText) {
            mPositiveText = positiveText;
            return this;
        }

        public Builder negativeText(CharSequence negativeText) {
            mNegativeText = negativeText;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            mOnPositive = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.mDialog.show();
            return dialog;
        }
    }
}
