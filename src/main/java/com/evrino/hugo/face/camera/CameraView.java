package com.evrino.hugo.face.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The live preview of one of the phone's cameras. The camera is opened when the surface appears
 * and released when it goes, so it is free while the screen is in the background.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    public static final String TAG = "CameraView";

    /** Flash settings, as Camera.Parameters names them. */
    public enum FlashMode {
        ON(Camera.Parameters.FLASH_MODE_ON),
        OFF(Camera.Parameters.FLASH_MODE_OFF),
        AUTO(Camera.Parameters.FLASH_MODE_AUTO),
        TORCH(Camera.Parameters.FLASH_MODE_TORCH);

        public final String value;

        FlashMode(String value) {
            this.value = value;
        }
    }

    private Camera mCamera;
    private int mCameraId = 0;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private int mSurfaceWidth, mSurfaceHeight;

    public CameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera() {
        try {
            Camera.getCameraInfo(mCameraId, mCameraInfo);
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            // in use by another app, or no permission
            Log.e(TAG, "cannot open camera " + mCameraId, e);
            mCamera = null;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Sizes, orientation and focus for the current camera and surface, then the preview. */
    private void startPreview() {
        if (mCamera == null || mSurfaceWidth == 0 || mSurfaceHeight == 0) {
            return;
        }
        mCamera.stopPreview();
        int orientation = pictureRotation();
        // camera sizes are given landscape
        boolean portrait = orientation == 90 || orientation == 270;
        int w = portrait ? mSurfaceHeight : mSurfaceWidth;
        int h = portrait ? mSurfaceWidth : mSurfaceHeight;
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size preSize = FileOperateUtil.getCloselyPreSize(w, h, parameters.getSupportedPreviewSizes());
        if (preSize != null) {
            parameters.setPreviewSize(preSize.width, preSize.height);
        }
        Camera.Size picSize = FileOperateUtil.getCloselyPicSize(w, h, parameters.getSupportedPictureSizes());
        if (picSize != null) {
            parameters.setPictureSize(picSize.width, picSize.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - orientation) % 360 : orientation);
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "preview display", e);
            return;
        }
        mCamera.startPreview();
    }

    /** Degrees the camera's image must turn clockwise to stand upright on the screen. */
    private int pictureRotation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (mCameraInfo.orientation + degrees) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    /** Moves to the next of the phone's cameras (front and back); nothing when it has one. */
    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            return;
        }
        releaseCamera();
        mCameraId = (mCameraId + 1) % count;
        openCamera();
        startPreview();
    }

    /**
     * Takes a picture; its JPEG bytes go to camcallback, and the preview starts again afterwards.
     * Nothing happens while no camera is open.
     */
    public void takePicture(final Camera.PictureCallback camcallback) {
        if (mCamera == null) {
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                camcallback.onPictureTaken(data, camera);
                startPreview();
            }
        });
    }

    /**
     * A picture from this camera as it is seen on the screen: upright, and mirrored for the front
     * camera. Null when the bytes are no image.
     */
    Bitmap toBitmap(byte[] data) {
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(pictureRotation());
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
}
