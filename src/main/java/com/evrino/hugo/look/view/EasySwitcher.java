package com.evrino.hugo.look.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small value chooser over the live picture (720P / 1080P). Folded, it shows only the selected
 * value; a tap unfolds the whole list (onShowList), and a tap on a value selects it, folds the
 * list and reports it (onSelectItem).
 */
public class EasySwitcher extends LinearLayout {

    /**
     * Callbacks of the switcher; override the ones needed.
     */
    public static class EasySwitcherCallbackImpl {
        public void onSelectItem(int position, String value) {
        }

        public void onShowList() {
        }
    }

    private static final int COLOR_SELECTED = Color.WHITE;
    private static final int COLOR_NORMAL = Color.GRAY;

    private final ArrayList<String> mItems = new ArrayList<>();
    private int mSelected = 0;
    private boolean mUnfolded = false;
    private EasySwitcherCallbackImpl mCallback;

    public EasySwitcher(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public EasySwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setEasySwitcherCallback(EasySwitcherCallbackImpl callback) {
        mCallback = callback;
    }

    /**
     * Sets the values; the first one is selected until updateSelectItem says otherwise.
     */
    public void initData(ArrayList<String> items) {
        mItems.clear();
        mItems.addAll(items);
        mSelected = 0;
        mUnfolded = false;
        removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(mItems.get(i));
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            item.setPadding(pad * 2, pad, pad * 2, pad);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            });
            addView(item);
        }
        refresh();
    }

    /**
     * Shows position as the selected value without reporting it. Out-of-range positions are
     * ignored.
     */
    public void updateSelectItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        mSelected = position;
        refresh();
    }

    private void onItemClick(int position) {
        if (!mUnfolded) {
            mUnfolded = true;
            refresh();
            if (mCallback != null) {
                mCallback.onShowList();
            }
            return;
        }
        mUnfolded = false;
        mSelected = position;
        refresh();
        if (mCallback != null) {
            mCallback.onSelectItem(position, mItems.get(position));
        }
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            item.setVisibility(mUnfolded || i == mSelected ? VISIBLE : GONE);
            item.setTextColor(i == mSelected ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }
}
