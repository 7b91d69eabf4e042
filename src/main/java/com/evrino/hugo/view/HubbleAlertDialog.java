package com.evrino.hugo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The wait dialog shown while a request to the cloud or the robot runs: a spinner and a message.
 * Callers dismiss it from their reply handlers, also when it is not showing or when the screen has
 * gone, so show and dismiss do nothing then.
 */
public class HubbleAlertDialog extends Dialog {

    public HubbleAlertDialog(Context context, String message) {
        super(context);
        setCancelable(false);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        content.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(pad, 0, 0, 0);
        content.addView(text);
        setContentView(content);
    }

    private boolean ownerGone() {
        Context owner = getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return owner instanceof Activity && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed());
    }

    @Override
    public void show() {
        if (!isShowing() && !ownerGone()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            try {
                super.dismiss();
            } catch (IllegalArgumentException gone) {
                // the window went with its activity
            }
        }
    }
}
