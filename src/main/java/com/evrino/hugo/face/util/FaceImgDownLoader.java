package com.evrino.hugo.face.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrino.hugo.Global;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

/**
 * Face photo loader for the album and preview grids. A photo whose local copy already has the
 * size the robot listed is decoded from disk; any other is fetched over SSUDPFtp into the local
 * path first, one transfer at a time in request order. The ImageView and ProgressBar are tagged
 * with the local path, so a recycled cell only shows the photo it was last bound to.
 */
public class FaceImgDownLoader {
    private static FaceImgDownLoader mInstance;

    private final LruCache<String, Bitmap> mLruCache;
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    private final LinkedList<FTPDownTask> mDownLoadQueue = new LinkedList<FTPDownTask>();
    /** the transfer in flight, null when idle; callbacks of any other task are stale */
    private FTPDownTask mCurrent;
    private SSUDPFtp ssudpFtp;
    private SSUDPClient ftpClient;

    private FaceImgDownLoader() {
        // an eighth of the heap, counted in bytes
        mLruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static synchronized FaceImgDownLoader getInstance() {
        if (mInstance == null) {
            mInstance = new FaceImgDownLoader();
        }
        return mInstance;
    }

    private class FTPDownTask {
        String localPath;
        String remotePath;
        long fileSize;
        ImageView imageView;
        ProgressBar progressBar;
    }

    /**
     * Shows the photo remotePath (a full path on the robot) in imageView, through its local copy
     * localPath. Call on the UI thread.
     */
    public void loadImage(String localPath, String remotePath, long fileSize, ImageView imageView, ProgressBar progressBar) {
        imageView.setTag(localPath);
        progressBar.setTag(localPath);
        FTPDownTask task = new FTPDownTask();
        task.localPath = localPath;
        task.remotePath = remotePath;
        task.fileSize = fileSize;
        task.imageView = imageView;
        task.progressBar = progressBar;

        File file = new File(localPath);
        if (file.isFile() && file.length() == fileSize) {
            progressBar.setVisibility(View.GONE);
            Bitmap bm = mLruCache.get(localPath);
            if (bm != null) {
                imageView.setImageBitmap(bm);
            } else {
                decode(task);
            }
            return;
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        synchronized (this) {
            // a path already queued or in flight only gets the newest views to report to
            if (mCurrent != null && mCurrent.localPath.equals(localPath)) {
                mCurrent.imageView = imageView;
                mCurrent.progressBar = progressBar;
                return;
            }
            for (FTPDownTask queued : mDownLoadQueue) {
                if (queued.localPath.equals(localPath)) {
                    queued.imageView = imageView;
                    queued.progressBar = progressBar;
                    return;
                }
            }
            mDownLoadQueue.add(task);
        }
        next();
    }

    /** Starts the first queued transfer when none is running. */
    private synchronized void next() {
        while (mCurrent == null && !mDownLoadQueue.isEmpty()) {
            final FTPDownTask task = mDownLoadQueue.removeFirst();
            SSUDPClient client = Global.getInstance().getSsudpClient();
            if (ssudpFtp == null || ftpClient != client) {
                if (ssudpFtp != null) {
                    ssudpFtp.destroy();
                }
                ssudpFtp = new SSUDPFtp(client);
                ftpClient = client;
            }
            File parent = new File(task.localPath).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            mCurrent = task;
            int ret = ssudpFtp.downLoadFile(task.localPath, task.remotePath, task.fileSize, new SSUDPFtp.OnProgressChangeListener() {
                @Override
                public void OnProgressChange(int result, int value) {
                    if (result == 0) {
                        progress(task, value);
                    } else {
                        done(task, result == 1);
                    }
                }
            });
            if (ret == -1) {
                mCurrent = null;
                failed(task);
            }
        }
    }

    private void progress(final FTPDownTask task, final int value) {
        synchronized (this) {
            if (mCurrent != task) {
                return;
            }
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (task.localPath.equals(task.progressBar.getTag())) {
                    task.progressBar.setProgress(value);
                }
            }
        });
    }

    /**
     * Runs on the network thread. The next transfer is started from the UI thread, once SSUDPFtp
     * has finished handling the reply that ended this one.
     */
    private void done(FTPDownTask task, boolean ok) {
        synchronized (this) {
            if (mCurrent != task) {
                return;
            }
            mCurrent = null;
        }
        if (ok) {
            mLruCache.remove(task.localPath);
            decode(task);
        } else {
            failed(task);
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                next();
            }
        });
    }

    private void failed(final FTPDownTask task) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (task.localPath.equals(task.progressBar.getTag())) {
                    task.progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void decode(final FTPDownTask task) {
        final int reqWidth = reqWidth(task.imageView);
        mDecoder.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = decodeSampledBitmap(task.localPath, reqWidth);
                if (bm != null) {
                    mLruCache.put(task.localPath, bm);
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.localPath.equals(task.imageView.getTag()) && bm != null) {
                            task.imageView.setImageBitmap(bm);
                        }
                        if (task.localPath.equals(task.progressBar.getTag())) {
                            task.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /** The cell's width, or a third of the screen before the grid has laid it out. */
    private int reqWidth(ImageView imageView) {
        if (imageView.getWidth() > 0) {
            return imageView.getWidth();
        }
        DisplayMetrics dm = imageView.getContext().getResources().getDisplayMetrics();
        return Math.max(1, dm.widthPixels / 3);
    }

    private Bitmap decodeSampledBitmap(String path, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Drops the queued photos and cancels the transfer in flight, giving back the stream listener
     * slot of its SSUDPFtp; the next photo asked for opens a new one on the current client.
     */
    public synchronized void exit() {
        mDownLoadQueue.clear();
        mCurrent = null;
        if (ssudpFtp != null) {
            ssudpFtp.destroy();
            ssudpFtp = null;
            ftpClient = null;
        }
    }
}
