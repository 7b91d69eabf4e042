/*
 * Full-screen, zoomable pager over local images. Each page path is rootDir plus one name from
 * imgList, and the pager starts at imgPos, all three taken from the launching Intent. setUpView
 * reads the extras and creates a pool of four image views before wiring the pager and the back
 * button. The adapter reuses those views by position modulo 4.
 */
package com.evrino.hugo.face;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evrino.hugo.BaseActivity;
import com.evrino.hugo.R;
import com.evrino.hugo.look.view.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class FacePreviewActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layout_left;
    private ViewPager viewPager;
    private String rootDir;
    private List<String> imgList;
    private int imgPos;
    List<SubsamplingScaleImageView> mViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.face_preview_activity);
    }

    @Override
    protected void setUpView() {
        initData();
        initTitle();
        initView();
        initEvents();
    }

    /**
     * Throws if the Intent has no extras; imgPos must be a valid index into imgList for the
     * initial page.
     */
    private void initData() {
        rootDir = getIntent().getExtras().getString("rootDir");
        imgPos = getIntent().getExtras().getInt("imgPos");
        imgList = (List<String>) getIntent().getExtras().getSerializable("imgList");

        for (int i = 0; i < 4; i++) {
            SubsamplingScaleImageView view = new SubsamplingScaleImageView(this);
            mViews.add(view);
        }
    }

    private void initView() {
        viewPager = (HackyViewPager) findViewById(R.id.face_preview_viewpager);
        viewPager.setAdapter(new FacePreviewPagerAdapter());
        viewPager.setCurrentItem(imgPos);
    }

    /**
     * Depends on initTitle having set layout_left, which setUpView ensures by calling initTitle
     * first.
     */
    private void initEvents() {
        layout_left.setOnClickListener(this);
    }

    private void initTitle() {
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_left) {
            finish();
        }
    }

    /**
     * A ViewPager with the default offscreen limit keeps at most three adjacent pages alive.
     * Positions modulo 4 give those pages distinct views, and the page being destroyed while a new
     * one is created never shares a view with it.
     */
    class FacePreviewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return imgList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example, position 5 reuses view 1; destroyItem for that position recycles the
            // same view and removes it from the container.
            int index = position % 4;
            SubsamplingScaleImageView view = mViews.get(index);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setImage(ImageSource.uri(rootDir + imgList.get(position)));
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int index = position % 4;
            SubsamplingScaleImageView view = mViews.get(index);
            if (view != null) {
                view.recycle();
            }
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
