package com.evrino.hugo.face.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrino.hugo.Global;
import com.evrino.hugo.R;
import com.evrino.hugo.face.util.FaceImgDownLoader;
import com.evrino.hugo.look.modul.DownloadMD;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import www.glinkwin.com.glink.common.FilePathManager;

/**
 * Grid of the photos listed in a face folder on the robot. Each photo is shown from its local copy,
 * fetched by FaceImgDownLoader when missing. In edit mode a tap toggles the photo's file name in
 * the selection; otherwise it is passed to the host by position.
 */
public class FacePhotoAdapter extends BaseAdapter {
    private List<DownloadMD> mDatas;
    private Context mContext;
    private Set<String> mSeletedImg = new HashSet<String>();
    private boolean alowSelected = false;
    private String mRemoteDir;
    private String mLocalDir;
    private selectCountListener listener;

    /**
     * @param remoteDir the folder on the robot, e.g. "/mnt/UDISK/facerec/album/jpg/7"; its local
     *                  copy is the same path less "/mnt/UDISK" under the linked robot's user folder,
     *                  where the screens read it.
     */
    public FacePhotoAdapter(Context context, List<DownloadMD> remote_list, String remoteDir) {
        this.mContext = context;
        this.mDatas = remote_list;
        // The context must implement selectCountListener, or construction throws ClassCastException.
        this.listener = (selectCountListener) context;
        this.mRemoteDir = remoteDir;
        this.mLocalDir = FilePathManager.getInstance().getUsrPath(Global.getInstance().getSsudpClient().clientCfg.strcid)
                + remoteDir.substring(10) + "/";
    }

    public interface selectCountListener {
        void selectSet(Set set);

        void clickItem(int position);
    }

    private class ViewHolder {
        ImageView photoIv;
        ImageView checkIv;
        ProgressBar progressBar;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public DownloadMD getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_face_photo, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.photoIv = (ImageView) view.findViewById(R.id.img_face_photo);
            viewHolder.checkIv = (ImageView) view.findViewById(R.id.img_face_check);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.pb_face_photo);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.photoIv.setImageResource(R.drawable.pictures_no);
        viewHolder.photoIv.setColorFilter(null);
        viewHolder.checkIv.setImageResource(R.drawable.checkbox_default);
        viewHolder.checkIv.setVisibility(alowSelected ? View.VISIBLE : View.GONE);

        DownloadMD item = mDatas.get(position);
        final String fileName = item.getFilename();
        FaceImgDownLoader.getInstance().loadImage(mLocalDir + fileName, mRemoteDir + "/" + fileName,
                item.getFilesize(), viewHolder.photoIv, viewHolder.progressBar);

        if (alowSelected && mSeletedImg.contains(fileName)) {
            viewHolder.photoIv.setColorFilter(Color.parseColor("#77000000"));
            viewHolder.checkIv.setImageResource(R.drawable.checkbox_checked);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alowSelected) {
                    listener.clickItem(position);
                    return;
                }
                if (mSeletedImg.contains(fileName)) {
                    mSeletedImg.remove(fileName);
                    viewHolder.photoIv.setColorFilter(null);
                    viewHolder.checkIv.setImageResource(R.drawable.checkbox_default);
                } else {
                    mSeletedImg.add(fileName);
                    viewHolder.photoIv.setColorFilter(Color.parseColor("#77000000"));
                    viewHolder.checkIv.setImageResource(R.drawable.checkbox_checked);
                }
                listener.selectSet(mSeletedImg);
            }
        });
        return view;
    }

    public boolean isAlowSelected() {
        return alowSelected;
    }

    /**
     * The live selection of file names.
     */
    public Set<String> getmSeletedImg() {
        return mSeletedImg;
    }

    /** Multi-select mode on, with an empty selection. */
    public void openEdit() {
        alowSelected = true;
        mSeletedImg.clear();
        notifyDataSetChanged();
    }

    /** Multi-select mode off; the selection is dropped. */
    public void closeEdit() {
        alowSelected = false;
        mSeletedImg.clear();
        notifyDataSetChanged();
    }
}
