/*
 * The Builder gathers the title, content view, button texts and listeners. create() then inflates
 * the layout, fills it and binds both buttons through one helper. A button whose text was never
 * set is hidden, and a visible button with no listener does nothing when tapped. Each create()
 * builds a new dialog from the builder's current values, and because Android refuses to add a view
 * that already has a parent, calling create() twice with the same content view throws.
 */
package com.evrino.hugo.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrino.hugo.R;

/**
 * A dialog with a title, a view supplied by the caller and up to two buttons. A button's listener
 * gets the dialog and DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; closing the dialog is
 * left to it.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Every field stays null until set; only a non-null button text makes that button appear.
     */
    public static class Builder {
        private Context context;
        private String title;
        private View contentView;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, since Android throws when a window feature is
            // requested after content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.view_custom_dialog, null);
            ((TextView) layout.findViewById(R.id.custom_dialog_title)).setText(title);
            if (contentView != null) {
                ((FrameLayout) layout.findViewById(R.id.custom_dialog_content)).addView(contentView);
            }
            // Each button is told which constant to report, so one helper serves both.
            bindButton((Button) layout.findViewById(R.id.custom_dialog_positive), positiveButtonText,
                    positiveButtonClickListener, dialog, DialogInterface.BUTTON_POSITIVE);
            bindButton((Button) layout.findViewById(R.id.custom_dialog_negative), negativeButtonText,
                    negativeButtonClickListener, dialog, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener,
                                final CustomDialog dialog, final int which) {
            // Text alone decides visibility: a listener given with null text is dropped along with
            // its hidden button.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the dialog itself, so the listener has what it needs to dismiss it.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
