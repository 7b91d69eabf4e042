package com.evrino.hugo.look.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.look.modul.PhotoMD;
import com.evrino.hugo.look.util.ImageDownLoader;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import www.glinkwin.com.glink.common.FilePathManager;

/**
 * Grid adapter of the photo wall. Each cell shows a thumbnail through ImageDownLoader, which
 * decodes the phone copy or downloads the robot's file first. With selection on, a tap toggles the
 * photo's filename in the selected set; otherwise the tap opens the preview by position.
 */
public class ImageAdapter extends BaseAdapter {

    private List<PhotoMD> mPhotos;
    private LayoutInflater mInflater;
    private Set<String> mSeletedImg = new HashSet<String>();
    private selectCountListener listener;
    private boolean alowSelected = false;

    public ImageAdapter(Context context, List<PhotoMD> photos) {
        this.mPhotos = photos;
        mInflater = LayoutInflater.from(context);
        // The context must implement selectCountListener.
        listener = (selectCountListener) context;
    }

    public interface selectCountListener {
        void selectSet(Set mSeletedImg);

        void selectPreview(int position);
    }

    public boolean isAlowSelected() {
        return alowSelected;
    }

    /**
     * Returns the live set of selected filenames, not a copy.
     */
    public Set<String> getmSeletedImg() {
        return mSeletedImg;
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public PhotoMD getItem(int i) {
        return mPhotos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Downloaded and phone-only photos share one folder: the user folder plus "/camphoto", where
     * snapshots are saved too.
     */
    private String localPath(String fileName) {
        String strcid = Global.getInstance().getSsudpClient().clientCfg.strcid;
        return FilePathManager.getInstance().getUsrPath(strcid) + "/camphoto" + File.separator + fileName;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_look_photo, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.img_photo = view.findViewById(R.id.img_photo);
            viewHolder.pb_photo = view.findViewById(R.id.pb_photo);
            viewHolder.cbCheckBox = view.findViewById(R.id.cbCheckBox);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        PhotoMD photo = mPhotos.get(position);
        final String fileName = photo.getFilename();
        // The loader hides the bar once this cell's bitmap is ready.
        viewHolder.img_photo.setImageDrawable(null);
        viewHolder.pb_photo.setVisibility(View.VISIBLE);
        ImageDownLoader.getInstance().loadImage(localPath(fileName), fileName, photo.getFilesize(),
                viewHolder.img_photo, viewHolder.pb_photo);

        viewHolder.cbCheckBox.setVisibility(alowSelected ? View.VISIBLE : View.GONE);
        viewHolder.cbCheckBox.setChecked(alowSelected && mSeletedImg.contains(fileName));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alowSelected) {
                    if (mSeletedImg.contains(fileName)) {
                        mSeletedImg.remove(fileName);
                        viewHolder.cbCheckBox.setChecked(false);
                    } else {
                        mSeletedImg.add(fileName);
                        viewHolder.cbCheckBox.setChecked(true);
                    }
                    listener.selectSet(mSeletedImg);
                } else {
                    listener.selectPreview(position);
                }
            }
        });
        return view;
    }

    private static class ViewHolder {
        ImageView img_photo;
        ProgressBar pb_photo;
        CheckBox cbCheckBox;
    }

    //打开编辑模式
    public void openEdit() {
        alowSelected = true;
        mSeletedImg.clear();
        notifyDataSetChanged();
    }

    //关闭编辑模式
    public void closeEdit() {
        alowSelected = false;
        mSeletedImg.clear();
        notifyDataSetChanged();
    }
}
