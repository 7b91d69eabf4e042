package com.evrino.hugo.face.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

/**
 * Operations to interact with a Camera. 与相机交互的方法
 */
public interface CameraOperation {
    /**
     * 设置闪光灯模式
     */
    void setFlashMode(CameraView.FlashMode flashMode);

    /**
     * 获取闪光灯模式
     */
    CameraView.FlashMode getFlashMode();

    /**
     * 切换相机
     */
    void switchCamera();

    /**
     * 设置缩放
     */
    void setZoom(int zoom);

    /**
     * 获取缩放级别
     */
    int getZoom();

    /**
     * 获取最大缩放值
     */
    int getMaxZoom();

    /**
     * 开始录像
     */
    boolean startRecord();

    /**
     * 停止录像
     */
    Bitmap stopRecord();

    /**
     * 拍照
     */
    void takePicture(Camera.PictureCallback camcallback, CameraContainer.TakePictureListener listener);
}
