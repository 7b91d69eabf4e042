/*
 * Shows a swipeable full-screen gallery of image files named by a list passed in the intent,
 * starting at a given index. Each page is a zoomable image view taken from a pool of four that
 * pages reuse by position modulo four. A title bar shows the current file name and, when the name
 * begins with a 14-digit timestamp, that time reformatted; it hides itself after 20 seconds
 * through Handler message 291, and a page change or a tap shows it again and restarts the timer.
 * setUpView runs the setup steps in an order the later steps depend on.
 */
package com.evrino.hugo.look;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.look.modul.PhotoMD;
import com.evrino.hugo.look.view.HackyViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    /**
     * 图片的index
     */
    private int imgPos;
    /**
     * TITLE
     */
    private RelativeLayout rl_top, rl_left;
    private TextView center_title, right_title;

    /**
     * File names only; each page's path is rootDir plus the name, so rootDir must end with a path
     * separator.
     */
    private List<PhotoMD> imgList;

    private String rootDir;

    /**
     * Fixed pool of four views; it serves pages only while no two live pages are four positions
     * apart.
     */
    List<SubsamplingScaleImageView> mViews = new ArrayList<SubsamplingScaleImageView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.look_preview_activity);
    }

    @Override
    protected void setUpView() {

        // Data comes first because initTitle reads imgList, and the title views must exist before
        // initEvents sets the back listener.
        initData();

        initTitle();

        initView();

        initEvents();

        initHandler();
        // The handler is created just before this first timed hide is sent.
        myHandler.sendEmptyMessageDelayed(291, 20000);
    }


    Handler myHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending hides are dropped so none reaches a destroyed activity.
        if (myHandler != null) myHandler.removeCallbacksAndMessages(null);
    }

    private void initHandler() {
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 291) {
                    rl_top.setVisibility(View.GONE);
                }
                super.handleMessage(msg);
            }
        };

    }

    private void initData() {
        rootDir = getIntent().getExtras().getString("rootDir");
        imgPos = getIntent().getExtras().getInt("imgPos");
        // All three extras are required; a missing Bundle or list fails here or at the first
        // setImgInfo.
        imgList = (List<PhotoMD>) getIntent().getExtras().getSerializable("imgList");

        //Max显示为4张
        for (int i = 0; i < 4; i++) {
            SubsamplingScaleImageView view = new SubsamplingScaleImageView(this);
            mViews.add(view);
        }
    }

    private void initView() {
        viewPager = (HackyViewPager) findViewById(R.id.look_preview_viewpager);
        viewPager.setAdapter(new LookPreviewPagerAdapter());
        viewPager.setCurrentItem(imgPos);
    }

    private void initEvents() {
        rl_left.setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any pending hide is cancelled before a new one is queued, so only one 20 second
                // timer is ever pending.
                myHandler.removeMessages(291);
                rl_top.setVisibility(View.VISIBLE);
                myHandler.sendEmptyMessageDelayed(291, 20000);
                setImgInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * The file name is always shown on the right; the center text is set only when the name
     * parses, otherwise it keeps its previous value.
     */
    private void setImgInfo(int position) {
        String rightTitle = imgList.get(position).getFilename();
        right_title.setText(rightTitle);
        try {
            // Only the part before the first "[" is read as the timestamp, in yyyyMMddHHmmss form,
            // and shown as yyyy-MM-dd HH:mm:ss.
            String[] parts = rightTitle.split("\\[");

            SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = stampFormat.parse(parts[0]);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            center_title.setText(sdf.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTitle() {
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        rl_left = (RelativeLayout) findViewById(R.id.rl_left);
        right_title = (TextView) findViewById(R.id.right_title);
        center_title = (TextView) findViewById(R.id.center_title);
        setImgInfo(imgPos);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
                finish();
                break;
            default:
                break;
        }
    }

    class LookPreviewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per entry in the list passed in the intent.
            return imgList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            //Max显示为4张
            SubsamplingScaleImageView view = mViews.get(position % 4);

            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            view.setImage(ImageSource.uri(rootDir + imgList.get(position).getFilename()));

            container.addView(view, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on an image toggles the title bar; hiding it cancels the timer, and
                    // showing it starts a fresh one.
                    if (rl_top.getVisibility() == View.VISIBLE) {
                        rl_top.setVisibility(View.GONE);
                        myHandler.removeMessages(291);
                    } else {
                        rl_top.setVisibility(View.VISIBLE);
                        myHandler.sendEmptyMessageDelayed(291, 20000);
                    }
                }
            });
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //Max显示为4张
            SubsamplingScaleImageView view = mViews.get(position % 4);
            if (view != null) {
                view.recycle();
            }
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }
    }
}
