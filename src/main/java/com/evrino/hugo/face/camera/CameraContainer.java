package com.evrino.hugo.face.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The camera area of a screen: a CameraView filling it. A picture taken here is handed to the
 * listener as a Bitmap and kept as a JPEG in the image folder named by setRootPath (see
 * FileOperateUtil.getFolderPath).
 */
public class CameraContainer extends FrameLayout {
    public static final String TAG = "CameraContainer";

    private CameraView mCameraView;
    private String mRootPath;

    public CameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCameraView = new CameraView(context);
        addView(mCameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public interface TakePictureListener {
        /** The picture as shown on the screen, null when the camera gave no image. */
        void onTakePictureEnd(Bitmap bm);

        /** After the picture has been stored; isEmpty tells that the folder holds no picture. */
        void onAnimtionEnd(Bitmap bm, boolean isEmpty);
    }

    /** The folder (below the user's face camera files) where pictures are kept. */
    public void setRootPath(String rootPath) {
        mRootPath = rootPath;
    }

    public void switchCamera() {
        mCameraView.switchCamera();
    }

    public void takePicture(final TakePictureListener listener) {
        mCameraView.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bm = mCameraView.toBitmap(data);
                listener.onTakePictureEnd(bm);
                String folder = FileOperateUtil.getFolderPath(getContext(), FileOperateUtil.TYPE_IMAGE, mRootPath);
                save(data, folder);
                List<File> pictures = FileOperateUtil.listFiles(folder, ".jpg");
                listener.onAnimtionEnd(bm, pictures == null || pictures.isEmpty());
            }
        });
    }

    private void save(byte[] data, String folder) {
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(new File(dir, FileOperateUtil.createFileNmae(".jpg")));
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot keep the picture in " + folder, e);
        }
    }
}
