/*
 * builder() must run first. It inflates the sheet, wires the cancel row and creates the Dialog
 * pinned to the bottom at full width. setTitle, setCancelable, setCanceledOnTouchOutside,
 * addSheetItem and show all use the views or dialog it makes, and hit null before it. Every call
 * except show() returns this, so the calls chain and show() ends the chain.
 */
package com.evrino.hugo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.hugo.R;

/**
 * A choice list that slides up from the bottom of the screen: an optional title, one row per item
 * and a cancel row. Choosing a row closes the sheet and then calls its listener with the row's
 * index, counted from 0 in the order the rows were added.
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private LinearLayout lLayout_content;
    /**
     * Index for the next row; each added row takes the current value and then increments it. It is
     * never reset, so calling builder() again keeps counting from where it stopped.
     */
    private int itemCount = 0;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        // Inflated with no parent, so the root's own layout params are dropped; the window sizing
        // below decides the sheet's size.
        View view = LayoutInflater.from(context).inflate(R.layout.view_action_sheet, null);
        txt_title = (TextView) view.findViewById(R.id.action_sheet_title);
        lLayout_content = (LinearLayout) view.findViewById(R.id.action_sheet_items);
        view.findViewById(R.id.action_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel row only closes the sheet; no item listener is called.
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Bottom gravity with MATCH_PARENT width spans the sheet across the foot of the screen,
        // and WRAP_CONTENT height fits the rows.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        txt_title.setText(title);
        // The title view changes visibility only here, so without setTitle it keeps whatever state
        // the layout gives it.
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, final OnSheetItemClickListener listener) {
        // Captured per row, so each click reports its own index; for example, the third row added
        // reports 2.
        final int which = itemCount++;
        TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.view_action_sheet_item, lLayout_content, false);
        item.setText(strItem);
        // The enum holds a colour resource id, which is resolved to an actual colour here.
        item.setTextColor(context.getResources().getColor(color.getColorRes()));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the listener runs; with a null listener the click only
                // closes it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        lLayout_content.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    /**
     * Only one colour choice exists.
     */
    public enum SheetItemColor {
        Green(R.color.colorPrimaryDark);

        private final int colorRes;

        SheetItemColor(int colorRes) {
            this.colorRes = colorRes;
        }

        public int getColorRes() {
            return colorRes;
        }
    }
}
