/*
 * Shows the image files of one directory in a grid and supports two modes. In normal mode, tapping
 * an image reports its position. In edit mode (openEdit), tapping an image toggles its file name
 * in a selection set, darkens it, and reports the whole set. Both reports go to the Context, which
 * must implement selectListener. Recycled cells are reset to placeholder images before each bind,
 * and then the selected look is applied again from the set.
 */
package com.evrino.hugo.face.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evrino.hugo.R;
import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.util.LocalImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceUploadAdapter extends BaseAdapter {
    protected List<String> mDatas;
    private Context mContext;
    /**
     * Selection is kept by file name, so two list entries with the same name share one checked
     * state.
     */
    private Set<String> mSeletedImg = new HashSet<>();
    private boolean alowSelected = false;//是否处于编辑状态
    private String mDirPath;//图片所在目录
    private selectListener listener;//选择回调
    private FaceRegModul faceRegModul;//传递的人脸对象

    /**
     * Returns the live set. Changes made by callers show up in the grid on its next bind.
     */
    public Set<String> getmSeletedImg() {
        return mSeletedImg;
    }


    private class ViewHolder {
        ImageView backgroundIv;
        ImageButton checkedIv;
    }


    public boolean isAlowSelected() {
        return alowSelected;
    }


    public FaceUploadAdapter(Context context, List<String> mDatas, String dirPath,FaceRegModul faceRegModul) {
        this.mDatas = mDatas;
        this.mContext = context;
        // The constructor casts the Context to selectListener, so a Context that does not
        // implement it throws a ClassCastException here.
        this.listener = (selectListener) context;
        this.mDirPath = dirPath;
        this.faceRegModul = faceRegModul;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public String getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.background_gridview_item, null);
            viewHolder.backgroundIv = (ImageView) view.findViewById(R.id.gridview_item_iv);//背景
            viewHolder.checkedIv = (ImageButton) view.findViewById(R.id.gridview_item_checked_iv);//复选框
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // A reset is needed because a recycled cell would otherwise keep the previous image,
        // checkbox and darkening.
        viewHolder.backgroundIv.setImageResource(R.drawable.pictures_no);
        viewHolder.checkedIv.setImageResource(R.drawable.checkbox_default);
        viewHolder.backgroundIv.setColorFilter(null);

        // The path joins the directory and the file name, so "/sdcard/faces" and "a.jpg" give
        // "/sdcard/faces/a.jpg".
        LocalImageLoader.getInstance().loadImge(mDirPath + "/" + mDatas.get(position), viewHolder.backgroundIv);

        final String fileName = mDatas.get(position);

        if (alowSelected) {//处于编辑状态
            viewHolder.checkedIv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkedIv.setVisibility(View.GONE);
        }


        if (alowSelected) {

            viewHolder.backgroundIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips membership: a name in the set is removed and the cell is
                    // cleared, otherwise it is added and the cell is dimmed with semi-transparent
                    // black.
                    if (mSeletedImg.contains(fileName)) {
                        mSeletedImg.remove(fileName);
                        viewHolder.backgroundIv.setColorFilter(null);
                        viewHolder.checkedIv.setImageResource(R.drawable.checkbox_default);
                        listener.selectSet(mSeletedImg);
                    } else {
                        mSeletedImg.add(fileName);
                        viewHolder.backgroundIv.setColorFilter(Color.parseColor("#77000000"));
                        viewHolder.checkedIv.setImageResource(R.drawable.checkbox_checked);
                        listener.selectSet(mSeletedImg);
                    }
                }
            });

            // Restores the checked look for names selected before this cell was recycled.
            if (mSeletedImg.contains(fileName)) {
                viewHolder.backgroundIv.setColorFilter(Color.parseColor("#77000000"));
                viewHolder.checkedIv.setImageResource(R.drawable.checkbox_checked);
            }

        } else {
            viewHolder.backgroundIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured as final when the view is bound, so a tap reports
                    // the row this cell was last bound to.
                    listener.clickItem(position);

                }
            });

        }
        return view;
    }


    /**
     * 打开多选模式
     */
    public void openEdit() {
        // Neither mode method calls notifyDataSetChanged, so the caller must refresh the grid
        // before checkboxes appear or hide.
        alowSelected = true;
        mSeletedImg.clear();
    }

    /**
     * 关闭多选模式
     */
    public void closeEdit() {
        alowSelected = false;
        mSeletedImg.clear();
    }


    /**
     * 选择图片回调
     */
    public interface selectListener {
        void selectSet(Set selectSet);//多选
        void clickItem(int position);//点击某个选项
    }

}
