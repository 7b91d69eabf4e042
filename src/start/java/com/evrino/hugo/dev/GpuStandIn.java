package com.evrino.hugo.dev;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plain stand-in for the phone's GPU and surfaces, since Robolectric has none: a GLSurfaceView
 * never draws and its surface is never made or destroyed.
 *
 * For screenshots, in each GLSurfaceView on screen it draws the I420 frame that its renderer was
 * last given: it reads the renderer's fields as they are (the renderer set with setRenderer; its
 * ByteBuffer fields y, u, v and its int fields mVideoWidth, mVideoHeight, shown only while its
 * boolean showEnable is true, as the app's renderer draws them), converts the frame to RGB and
 * stretches it over the view, as the app's shader fills the view.
 *
 * When an activity stops, its window's surfaces go, as on a phone: the surface holders of its
 * GLSurfaceViews hear surfaceDestroyed, so their owners release what they hold. So does a GL view
 * that leaves a floating window (see watch).
 */
final class GpuStandIn {
    private GpuStandIn() {}

    /** Tells the GL surfaces of each activity that stops that their surface is destroyed. */
    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity a) {
                for (GLSurfaceView v : glViews(a.getWindow().getDecorView(), new ArrayList<>())) destroySurface(v);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private static final Set<GLSurfaceView> WATCHED = Collections.newSetFromMap(new WeakHashMap<GLSurfaceView, Boolean>());

    /**
     * For a window that is not an activity's (a floating window): each GL view in it loses its
     * surface when it leaves the window (taken off it, or the window removed).
     */
    static void watch(View window) {
        for (GLSurfaceView v : glViews(window, new ArrayList<>())) {
            if (!WATCHED.add(v)) continue;
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) {
                    destroySurface((GLSurfaceView) view);
                }
            });
        }
    }

    private static void destroySurface(GLSurfaceView v) {
        SurfaceHolder holder = v.getHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
            try {
                cb.surfaceDestroyed(holder);
            } catch (RuntimeException e) {
                System.out.println("== surfaceDestroyed of " + v.getClass().getName() + ": " + e);
            }
        }
    }

    /**
     * Draws root into canvas with each shown GLSurfaceView showing its renderer's last frame (as
     * the view's foreground while drawing, so the views above it still cover it).
     */
    static void draw(View root, Canvas canvas) {
        ArrayList<GLSurfaceView> views = glViews(root, new ArrayList<>());
        ArrayList<Drawable> before = new ArrayList<>();
        for (GLSurfaceView v : views) {
            before.add(v.getForeground());
            Bitmap frame = v.isShown() ? lastFrame(v) : null;
            if (frame != null) v.setForeground(new BitmapDrawable(v.getResources(), frame));
        }
        try {
            Bitmap drawn = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            render(root, drawn);
            canvas.drawBitmap(drawn, 0, 0, null);
        } finally {
            for (int i = 0; i < views.size(); i++) views.get(i).setForeground(before.get(i));
        }
    }

    /**
     * Draws root into a bitmap of its size as the phone's display does: through the renderer, each
     * view drawing on a canvas of its own size (Robolectric's hardware rendering). A root not in a
     * window is drawn on the bitmap's canvas.
     */
    static void render(View root, Bitmap into) {
        if (root.getViewRootImpl() != null && root.getWidth() > 0 && root.getHeight() > 0) {
            try {
                Method m = Class.forName("org.robolectric.shadows.HardwareRenderingScreenshot")
                        .getDeclaredMethod("takeScreenshot", View.class, Bitmap.class);
                m.setAccessible(true);
                m.invoke(null, root, into);
                return;
            } catch (ReflectiveOperationException e) {
                System.out.println("== no hardware rendering: " + e);
            }
        }
        root.draw(new Canvas(into));
    }

    private static ArrayList<GLSurfaceView> glViews(View v, ArrayList<GLSurfaceView> found) {
        if (v instanceof GLSurfaceView) found.add((GLSurfaceView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) glViews(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }

    /** The renderer's last I420 frame as a bitmap, null when it has none to show. */
    private static Bitmap lastFrame(GLSurfaceView view) {
        try {
            Object renderer = field(GLSurfaceView.class, "mRenderer").get(view);
            if (renderer == null) return null;
            Class<?> c = renderer.getClass();
            while (c != null && !hasField(c, "mVideoWidth")) c = c.getSuperclass();
            if (c == null) return null;
            int w, h;
            byte[] y, u, v;
            synchronized (renderer) {
                if (!(Boolean) field(c, "showEnable").get(renderer)) return null;
                w = (Integer) field(c, "mVideoWidth").get(renderer);
                h = (Integer) field(c, "mVideoHeight").get(renderer);
                ByteBuffer yb = (ByteBuffer) field(c, "y").get(renderer);
                ByteBuffer ub = (ByteBuffer) field(c, "u").get(renderer);
                ByteBuffer vb = (ByteBuffer) field(c, "v").get(renderer);
                if (w <= 0 || h <= 0 || yb == null || yb.capacity() < w * h
                        || ub.capacity() < (w / 2) * (h / 2) || vb.capacity() < (w / 2) * (h / 2)) return null;
                y = copy(yb, w * h);
                u = copy(ub, (w / 2) * (h / 2));
                v = copy(vb, (w / 2) * (h / 2));
            }
            int[] argb = new int[w * h];
            int cw = w / 2;
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int ci = Math.min(row / 2, h / 2 - 1) * cw + Math.min(col / 2, cw - 1);
                    int yy = y[row * w + col] & 0xff, cb = (u[ci] & 0xff) - 128, cr = (v[ci] & 0xff) - 128;
                    int r = clamp(yy + (91881 * cr >> 16));
                    int g = clamp(yy - ((22554 * cb + 46802 * cr) >> 16));
                    int b = clamp(yy + (116130 * cb >> 16));
                    argb[row * w + col] = 0xff000000 | r << 16 | g << 8 | b;
                }
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    private static byte[] copy(ByteBuffer b, int n) {
        byte[] out = new byte[n];
        if (b.hasArray()) System.arraycopy(b.array(), b.arrayOffset(), out, 0, n);
        else for (int i = 0; i < n; i++) out[i] = b.get(i);
        return out;
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : x > 255 ? 255 : x;
    }

    private static boolean hasField(Class<?> c, String name) {
        try {
            c.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
