/*
 * Screen offering two history choices: photos open PhotoWallActivity with isVideo false, and
 * records open RecordListActivity. Both the system back key and the title's back area leave this
 * screen the same way: they start MonitorActivity with voice and mic extras of 0 and finish this
 * activity. setUpView binds the title bar, then the option views, then attaches click listeners.
 * The header shows the robot time held by the Global singleton.
 */
package com.evrino.hugo.look;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.Global;
import com.evrino.hugo.R;

/**
 * 查看历史记录Activity
 */
public class FileChoiseActivity extends BaseActivity implements View.OnClickListener {

    Button btn_look_photos;
    Button btn_look_record;

    private LinearLayout ly_look_photos;
    private LinearLayout ly_look_record;

    private TextView hugo_gallery_date;
    private ImageView img_right;
    private LinearLayout layout_left;
    private TextView center_title;
    private ImageView left_img;
    private TextView back_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.look_choise_activity);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
    }

    @Override
    protected void setUpView() {
        initTitle();
        initView();
        // Must follow initView: the listeners go on layouts that initView looks up, and calling it
        // earlier would dereference null.
        initEvent();
    }

    private void initTitle() {
        left_img = (ImageView) findViewById(R.id.left_img);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        back_title = (TextView) findViewById(R.id.back_title);

        img_right = (ImageView) findViewById(R.id.img_right);
        hugo_gallery_date = (TextView) findViewById(R.id.hugo_gallery_date);

        // The back text gets a string below but stays invisible. The right icon is GONE, so it
        // also takes no layout space.
        left_img.setVisibility(View.VISIBLE);
        back_title.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.GONE);

        back_title.setText(getResources().getString(R.string.back));
        hugo_gallery_date.setText(Global.getInstance().getRobotTime());
    }

    @Override
    public void onBackPressed() {
        // Back does not simply finish. It returns to MonitorActivity with the same extras as the
        // title's back area, so the two exits behave identically.
        Intent intent = new Intent();
        intent.setClass(FileChoiseActivity.this, MonitorActivity.class);
        intent.putExtra("voice", 0);
        intent.putExtra("mic", 0);
        startActivity(intent);
        finish();
    }

    private void initEvent() {
        layout_left.setOnClickListener(this);
        ly_look_photos.setOnClickListener(this);
        ly_look_record.setOnClickListener(this);
    }

    private void initView() {
        btn_look_photos = (Button) findViewById(R.id.btn_look_photos);
        btn_look_record = (Button) findViewById(R.id.btn_look_record);

        ly_look_photos = (LinearLayout) findViewById(R.id.ly_look_photos);
        ly_look_record = (LinearLayout) findViewById(R.id.ly_look_record);
    }

    @Override
    public void onClick(View view) {
        // Only the photo case fills this bundle, so RecordListActivity receives an empty one.
        Bundle mBundle = new Bundle();
        switch (view.getId()) {
            case R.id.layout_left:
                Intent intent = new Intent();
                intent.setClass(FileChoiseActivity.this, MonitorActivity.class);
                intent.putExtra("voice", 0);
                intent.putExtra("mic", 0);
                startActivity(intent);
                // Only this case finishes. The photo and record screens are started on top, so
                // leaving them returns here.
                finish();
                break;
            case R.id.ly_look_photos:
                Intent intent1 = new Intent();
                intent1.setClass(FileChoiseActivity.this, PhotoWallActivity.class);
                mBundle.putBoolean("isVideo", false);  //查看照片
                intent1.putExtras(mBundle);
                startActivity(intent1);
                break;
            case R.id.ly_look_record:
                Intent intent2 = new Intent();
                intent2.setClass(FileChoiseActivity.this, RecordListActivity.class);
                intent2.putExtras(mBundle);
                startActivity(intent2);
                break;
        }
    }

}
