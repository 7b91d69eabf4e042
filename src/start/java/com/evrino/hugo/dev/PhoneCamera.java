package com.evrino.hugo.dev;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in for the phone's cameras (Robolectric's camera has no camera info and its
 * pictures are empty): a back camera (0) and a front camera (1), mounted as on most phones
 * (sensor turned 90 and 270 degrees), whose pictures are JPEGs drawn here of a plain face-like
 * shape (hair, head, eyes, mouth) before a wall, turned as the sensor sees it and delivered on the
 * main looper. Registered as the shadow of android.hardware.Camera in robolectric.properties.
 *
 * Also what the phone's window system does for a camera screen: a SurfaceView (other than a
 * GLSurfaceView, see GpuStandIn) shown on the top screen gets surfaceCreated and surfaceChanged once
 * it has a size, and surfaceDestroyed when it is no longer on the top screen.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static final Set<SurfaceView> created = Collections.newSetFromMap(new IdentityHashMap<SurfaceView, Boolean>());

    @RealObject
    private Camera camera;

    /** The phone's cameras. */
    static void install(Context app) {
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        created.clear();
        // Robolectric's graphics library sets up its class references (java.nio buffers) on first
        // use; that is done here on the main thread, as a first use by several image-loader threads
        // at once (the upload screen's grid) now and then aborted the process.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        final byte[] picture = picture();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        });
    }

    /** The JPEG of this camera at its picture size, as its sensor (turned by its orientation) sees the scene. */
    private byte[] picture() {
        Camera.Size size = camera.getParameters().getPictureSize();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo((Integer) org.robolectric.util.ReflectionHelpers.getField(this, "id"), info);
        int w = size.width, h = size.height;
        boolean turned = info.orientation == 90 || info.orientation == 270;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        if (info.orientation == 90) {
            c.translate(0, h);
            c.rotate(-90);
        } else if (info.orientation == 270) {
            c.translate(w, 0);
            c.rotate(90);
        }
        float sw = turned ? h : w, sh = turned ? w : h;
        c.drawColor(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0xff8fa8c8 : 0xffd8cfc0);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = sw / 2, cy = sh / 2, r = Math.min(sw, sh) * 0.3f;
        p.setColor(0xff3b2a1a);
        c.drawOval(new RectF(cx - r * 1.1f, cy - r * 1.45f, cx + r * 1.1f, cy + r * 0.6f), p);
        p.setColor(0xffe8b894);
        c.drawOval(new RectF(cx - r * 0.9f, cy - r * 1.15f, cx + r * 0.9f, cy + r * 1.15f), p);
        p.setColor(Color.DKGRAY);
        c.drawOval(new RectF(cx - r * 0.5f, cy - r * 0.35f, cx - r * 0.2f, cy - r * 0.15f), p);
        c.drawOval(new RectF(cx + r * 0.2f, cy - r * 0.35f, cx + r * 0.5f, cy - r * 0.15f), p);
        p.setColor(0xffa04040);
        c.drawArc(new RectF(cx - r * 0.4f, cy + r * 0.3f, cx + r * 0.4f, cy + r * 0.7f), 0, 180, true, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bm.recycle();
        return out.toByteArray();
    }

    /** The surfaces of the top screen's SurfaceViews come and go as the phone's windows do. */
    static void surfaces(Activity top) {
        List<SurfaceView> shown = new ArrayList<>();
        if (top != null && !top.isFinishing()) find(top.getWindow().getDecorView(), shown);
        for (SurfaceView v : new ArrayList<>(created)) {
            if (shown.contains(v)) continue;
            created.remove(v);
            for (SurfaceHolder.Callback cb : callbacks(v)) cb.surfaceDestroyed(v.getHolder());
        }
        for (SurfaceView v : shown) {
            if (created.contains(v) || v.getWidth() == 0 || v.getHeight() == 0) continue;
            created.add(v);
            for (SurfaceHolder.Callback cb : callbacks(v)) cb.surfaceCreated(v.getHolder());
            for (SurfaceHolder.Callback cb : callbacks(v)) cb.surfaceChanged(v.getHolder(), PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
        }
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView v) {
        return new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks());
    }

    private static void find(View v, List<SurfaceView> found) {
        if (!v.isShown()) return;
        if (v instanceof SurfaceView && !(v instanceof GLSurfaceView)) found.add((SurfaceView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), found);
        }
    }
}
