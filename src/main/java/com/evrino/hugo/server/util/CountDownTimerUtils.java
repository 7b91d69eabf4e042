/*
 * Drives a verification-code button through a countdown. While the timer started by the caller is
 * running, each tick disables the button, shows a pressed background and the remaining seconds
 * with the number in red. When the timer finishes, it restores the send label, clickability and
 * green background.
 */
package com.evrino.hugo.server.util;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.evrino.hugo.R;

/**
 * Description: 验证码发送倒计时
 */
public class CountDownTimerUtils extends CountDownTimer {
    private Button mButton;

    /**
     * @param button           点击的按钮
     * @param millisInFuture    总时间
     * @param countDownInterval  间隔时间
     */
    public CountDownTimerUtils(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mButton = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mButton.setClickable(false);
        // Integer division truncates, so 59,800 ms left shows as 59.
        mButton.setText("重新获取(" + millisUntilFinished / 1000 + ")");
        mButton.setBackgroundResource(R.drawable.bg_identify_code_press);
        // "重新获取(" is five characters, so the span runs from index 5 to length-1 and colours only
        // the digits. For "重新获取(59)", the length is 8 and the span covers indices 5 and 6,
        // excluding ')'.
        SpannableString spannableString = new SpannableString(mButton.getText().toString());  //获取按钮上的文字
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        /*
         * start是起始位置,无论中英文，都算一个。
         * 从0开始计算起。end是结束位置，所以处理的文字，包含开始位置，但不包含结束位置。
         */
        spannableString.setSpan(span, 5, mButton.getText().length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mButton.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mButton.setText("发送验证码");
        mButton.setClickable(true);
        mButton.setBackgroundResource(R.drawable.btn_spell_text_green);
    }
}
