package com.evrino.hugo.face.adapter;

import android.content.Context;

import com.evrino.hugo.look.modul.DownloadMD;

import java.util.List;

/**
 * Grid of the photos Hugo's camera left in its preview folder, from which the user picks the ones
 * to register. It shows, fetches and selects them as FacePhotoAdapter does.
 */
public class FaceConfirmAdapter extends FacePhotoAdapter {

    public FaceConfirmAdapter(Context context, List<DownloadMD> remote_list, String remoteDir) {
        super(context, remote_list, remoteDir);
    }

    public interface selectCountListener extends FacePhotoAdapter.selectCountListener {
    }
}
