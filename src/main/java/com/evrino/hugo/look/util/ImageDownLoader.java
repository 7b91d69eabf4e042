/*
 * Singleton that shows images in ImageViews, from a memory LRU cache, from a local file, or after
 * a download through SSUDPFtp from a fixed remote folder. Decoding runs on a fixed thread pool fed
 * by a looper thread: addTasks queues a Runnable and messages mPoolThreadHandler, which takes one
 * task in FIFO or LIFO order and blocks on mSemaphoreThreadPool until a task releases it. A
 * separate endless thread polls mDownLoadQueue once a second, one download at a time under
 * mSemaphoreDownloadPool. Results reach views through mUIHandler via refreshBitmap; exit clears
 * pending downloads.
 */
package com.evrino.hugo.look.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrino.hugo.Global;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import www.glinkwin.com.glink.ssudp.SSUDPFtp;

public class ImageDownLoader {
    /**
     * Sizes both the decode pool made in getInstance and the download semaphore, so with 1 there
     * is one decode and one download at a time.
     */
    private static final int DEAFULT_THREAD_COUNT = 1;
    //图片内存缓存技术（防止内存溢出）
    private LruCache<String, Bitmap> mLruCache;
    //线程池
    private ExecutorService mThreadPool;
    private Thread mPoolThread;
    private Handler mPoolThreadHandler;

    private Handler mUIHandler;
    //任务队列
    private LinkedList<Runnable> mTaskQueue;

    public static enum Type {
        FIFO, LIFO
    }

    private Type mType = Type.LIFO;
    /**
     * Starts with no permits, so addTasks blocks until the looper thread has created
     * mPoolThreadHandler and released one.
     */
    private Semaphore mSemaphorePoolThreadHandler = new Semaphore(0);
    /**
     * Permits equal the pool size: the looper thread takes one after each execute and each decode
     * Runnable gives it back at its end, so no more tasks are handed out than there are threads.
     */
    private Semaphore mSemaphoreThreadPool;


    private ImageDownLoader(int threadCount, Type type) {
        init(threadCount, type);
    }

    private static ImageDownLoader mInstance;

    /**
     * Remote folder joined with each file name to form the download path.
     */
    private static String pathName = "/mnt/UDISK/sdmmc/usr/camphoto";
    /**
     * Assigned in getInstance after the constructor; downloads only start after a task is queued,
     * which needs the instance returned, so the thread sees it set.
     */
    private static SSUDPFtp ssudpFtp;
    private BlockingQueue<FTPDownTask> mDownLoadQueue;
    /**
     * File names queued or downloading; loadImage checks it so a name is downloaded once. It is a
     * synchronized list because the download callback and the UI thread both change it.
     */
    public List<String> taskCollection;
    /**
     * Volatile because the download thread reads it while the FTP callback and exit write it.
     */
    private volatile int current_status;
    /**
     * The four codes are set in init: error -1, complete 1, in progress 0, init 2.
     */
    private int download_status_error;
    private int download_status_complete;
    private int download_status_init;
    private int download_status_ing;
    /**
     * One permit: the download thread takes it before each poll, and it comes back when the queue
     * is empty, when the decode after a finished download ends, or in exit.
     */
    private Semaphore mSemaphoreDownloadPool;
    private String current_fileName;
    /**
     * Volatile so loadImage, on another thread, sees the task now downloading when it chains extra
     * views.
     */
    private volatile FTPDownTask current_task;

    private void init(int threadCount, final Type type) {
        mSemaphoreDownloadPool = new Semaphore(DEAFULT_THREAD_COUNT);
        download_status_error = -1;
        download_status_complete = 1;
        download_status_ing = 0;
        download_status_init = 2;
        current_status = download_status_init;
        current_fileName = "";
        mDownLoadQueue = new LinkedBlockingQueue<FTPDownTask>();

        mPoolThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Created on this thread after Looper.prepare, so handleMessage runs here and not
                // on the UI thread.
                mPoolThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // 线程池取出一个任务进行执行
                        mThreadPool.execute(getTask());
                        try {
                            // Blocking here holds later messages in the looper queue; since each
                            // addTasks sends one message and each message calls getTask once,
                            // every queued Runnable is taken once.
                            mSemaphoreThreadPool.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                //释放一个信号量
                mSemaphorePoolThreadHandler.release();
                Looper.loop();
            }
        };
        mPoolThread.start();

        // The cache limit is in bytes, 1/16 of the heap cap: a 256 MB heap gives 16 MB.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheMemory = maxMemory / 16;
        mLruCache = new LruCache<String, Bitmap>(cacheMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bitmap size in bytes, e.g. 200x200 ARGB_8888 is 800 row bytes times 200 rows,
                // 160,000 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };

        mThreadPool = Executors.newFixedThreadPool(threadCount);
        mTaskQueue = new LinkedList<Runnable>();
        mType = type;
        mSemaphoreThreadPool = new Semaphore(threadCount);
        taskCollection = Collections.synchronizedList(new ArrayList<String>());
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // A new download is polled only when none is in progress, that is in the init,
                    // complete or error state.
                    if (current_status == download_status_init || current_status == download_status_complete || current_status == download_status_error) {
                        try {
                            // Pauses a second before each poll, then takes the download permit.
                            Thread.sleep(1000);
                            mSemaphoreDownloadPool.acquire();
                            // poll returns null on an empty queue; the permit is then given back
                            // below and the loop retries.
                            final FTPDownTask task = mDownLoadQueue.poll();
                            if (task != null) {
                                System.out.println("begin___download");
                                current_status = download_status_ing;
                                current_fileName = task.getFileName();
                                current_task = task;
                                // Remote path is pathName plus "/" plus the name, so "a.jpg" is
                                // fetched from the camphoto folder into the task's local path.
                                ssudpFtp.downLoadFile(task.getLocalPath(), pathName + "/" + task.getFileName(), task.getFileSize(), new SSUDPFtp.OnProgressChangeListener() {
                                    @Override
                                    public void OnProgressChange(int cmd, int progress) {
                                        // After the -1 case falls through, current_status ends as
                                        // complete and the decode task is still queued.
                                        switch (cmd) {
                                            case -1:
                                                taskCollection.remove(current_fileName);
                                                current_status = download_status_error;
                                                System.out.println("download_status_error");
                                                // 失败时同样继续执行下面的流程，以释放信号量
                                            case 1://成功
                                                taskCollection.remove(current_fileName);
                                                current_status = download_status_complete;
                                                System.out.println("download_status_complete");
                                                // This decode task gives back both permits at its
                                                // end, so the next download starts only after this
                                                // image is decoded and sent to its views.
                                                addTasks(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ImageSize imgSize = getImageViewSize(task.getImageView());
                                                        Bitmap bitmap = decodeSapledBitmapFromPath(task.getLocalPath(), imgSize.width, imgSize.height);
                                                        //将图片加入图片缓存中
                                                        addBitmapToLruCache(task.getLocalPath(), bitmap);
                                                        //图片需在图库中显示
                                                        refreshBitmap(true, task.getLocalPath(), task.getImageView(), bitmap,task.getmProgressBar());
                                                        // Walks the chain of extra views that loadImage
                                                        // linked onto this task, giving each the same bitmap
                                                        // without a second MediaStore insert.
                                                        for (FTPDownTask other = task.other; other != null; other = other.other) {
                                                            refreshBitmap(false, task.getLocalPath(), other.getImageView(), bitmap, other.getmProgressBar());
                                                        }
                                                        //释放下载信号量
                                                        mSemaphoreDownloadPool.release();
                                                        //释放信号量
                                                        mSemaphoreThreadPool.release();
                                                    }
                                                });
                                                break;
                                            case 0:
                                                current_status = download_status_ing;
                                                System.out.println("download_status_ing");
                                                break;
                                        }
                                    }
                                });
                            } else {
                                mSemaphoreDownloadPool.release();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Double-checked locking: the outer test skips the lock once created; the inner one stops two
     * threads both building an instance.
     */
    public static ImageDownLoader getInstance() {
        if (mInstance == null) {
            synchronized (ImageDownLoader.class) {
                if (mInstance == null) {
                    mInstance = new ImageDownLoader(DEAFULT_THREAD_COUNT, Type.LIFO);
                    ssudpFtp = new SSUDPFtp(Global.getInstance().getSsudpClient());
                }
            }

        }
        return mInstance;
    }

    /**
     * Both views are tagged with localPath so mUIHandler can drop a result whose view has since
     * been given another path, as with recycled list rows.
     */
    public void loadImage(final String localPath, String fileName, long fileSize, final ImageView imageView, final ProgressBar mBar) {
        //获取图片索引
        imageView.setTag(localPath);
        mBar.setTag(localPath);
        if (mUIHandler == null) {
            // Built with the calling thread's looper on first call, so loadImage must first be
            // called from a thread with a looper (the UI thread) for results to land there.
            mUIHandler = new Handler() {
                public void handleMessage(Message msg) {
                    ImgBeanHolder holder = (ImgBeanHolder) msg.obj;
                    Bitmap bm = holder.bitmap;
                    ImageView imageView = holder.imageView;
                    ProgressBar mBar = holder.progressBar;
                    String path = holder.path;
                    if (imageView.getTag().toString().equals(path)) {
                        imageView.setImageBitmap(bm);
                    }
                    if (mBar.getTag().toString().equals(path)) {
                        mBar.setVisibility(View.GONE);
                    }
                }


            };
        }
        //根据path在缓存中获取bitmap
        Bitmap bm = getBitmapFromLruCache(localPath);
        // Three routes: cached bitmap shown at once, local file decoded on the pool, or a download
        // queued.
        if (bm != null) {
            //直接显示图片
            refreshBitmap(false, localPath, imageView, bm, mBar);
        } else {
            // Uses the local copy when PotoUtils.isFileExists accepts it for the expected size.
            if (PotoUtils.isFileExists(localPath, fileSize)) {
                //添加到任务队列
                addTasks(new Runnable() {
                    @Override
                    public void run() {
                        ImageSize imgSize = getImageViewSize(imageView);
                        Bitmap bitmap = decodeSapledBitmapFromPath(localPath, imgSize.width, imgSize.height);
                        //将图片加入图片缓存中
                        addBitmapToLruCache(localPath, bitmap);

                        refreshBitmap(false, localPath, imageView, bitmap, mBar);
                        // Gives back the pool permit the looper thread took when it handed out
                        // this task.
                        mSemaphoreThreadPool.release();
                    }
                });
            } else {
                //去下载
                if(mInstance.getTaskCollection().contains(fileName)) {
                    // Another view asking for a file already queued or downloading is given it too.
                    List<FTPDownTask> pending = new ArrayList<FTPDownTask>(mDownLoadQueue);
                    // current_task is added because a file being downloaded is no longer in the
                    // queue; it may be null or a finished task, hence the checks below.
                    pending.add(current_task);
                    for (FTPDownTask task : pending) {
                        if (task != null && task.getFileName().equals(fileName) && task.getImageView() != imageView) {
                            FTPDownTask other = new FTPDownTask();
                            other.setImageView(imageView);
                            other.setmProgressBar(mBar);
                            other.other = task.other;
                            // The new link goes right after the head: with V1 holding the task, V2
                            // then V3 asking gives V1, V3, V2.
                            task.other = other;
                        }
                    }
                    return;
                }
                //ftp请求下载
                FTPDownTask ftpDownTask = new FTPDownTask();
                ftpDownTask.setFileName(fileName);
                ftpDownTask.setFileSize(fileSize);
                ftpDownTask.setLocalPath(localPath);
                ftpDownTask.setImageView(imageView);
                ftpDownTask.setmProgressBar(mBar);
                // The task is queued before its name is recorded, which the download thread does
                // not depend on.
                mDownLoadQueue.add(ftpDownTask);
                taskCollection.add(fileName);
                System.out.println("ftp:download+" + fileName);
            }

        }
    }

    public List<String> getTaskCollection() {
        return taskCollection;
    }

    private class ImgBeanHolder {
        Bitmap bitmap;
        ImageView imageView;
        String path;
        ProgressBar progressBar;
    }

    /**
     * Runs on pool threads; the view update goes through mUIHandler, while the gallery insert and
     * scan broadcast run here.
     */
    private void refreshBitmap(boolean isNeedRefresh, String localPath, ImageView imageView, Bitmap bitmap, ProgressBar progressBar) {
        Message msg = Message.obtain();
        ImgBeanHolder holder = new ImgBeanHolder();
        holder.bitmap = bitmap;
        holder.path = localPath;
        holder.imageView = imageView;
        holder.progressBar = progressBar;
        msg.obj = holder;
        mUIHandler.sendMessage(msg);
        if (isNeedRefresh) {
            // Text after the last "/": "/x/y/a.jpg" gives "a.jpg", used as the gallery title.
            String fileName = localPath.substring(localPath.lastIndexOf("/") + 1, localPath.length());
            try {
                MediaStore.Images.Media.insertImage(imageView.getContext().getContentResolver(), localPath, fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            imageView.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + localPath)));
        }
    }

    /*
     * 将图片加入缓存
     */
    protected void addBitmapToLruCache(String path, Bitmap bitmap) {
        // An existing entry is kept, so a path is cached once; null bitmaps from failed decodes
        // are never stored.
        if (getBitmapFromLruCache(path) == null) {
            if (bitmap != null) {
                mLruCache.put(path, bitmap);
            }
        }
    }

    /*
     * 根据图片需要显示的宽和高对图片进行压缩
     */
    public Bitmap decodeSapledBitmapFromPath(String pathString, int width, int height) {
        //获取图片的宽和高，并不吧图片加载到内存中
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight, without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathString, options);

        options.inSampleSize = caculateInSampleSize(options, width, height);
        //使用获取到的inSampleSize在此解析图片
        options.inJustDecodeBounds = false;
        // Second pass decodes pixels at the reduced size; it may return null if the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(pathString, options);
    }

    /**
     * 根据需求的宽和高以及图片实际的宽和高，计算SampleSize
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    private int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // Scales by the larger rounded ratio: 4000x3000 into 400x300 gives 10; 1000x500 into
        // 300x300 gives round(3.33)=3 and round(1.67)=2, so 3.
        if (width > reqWidth || height > reqHeight) {
            int widthRadio = Math.round(width * 1.0f / reqWidth);
            int heightRadio = Math.round(height * 1.0f / reqHeight);
            inSampleSize = Math.max(widthRadio, heightRadio);
        }
        return inSampleSize;
    }

    public class ImageSize {
        public int width;
        public int height;
    }

    /**
     * Falls back in order: measured size, layout params (negative MATCH_PARENT or WRAP_CONTENT
     * skipped), max size (unless unset, Integer.MAX_VALUE), screen size. This keeps the result
     * positive and bounded for caculateInSampleSize.
     */
    public ImageSize getImageViewSize(ImageView imageView) {
        ImageSize imgSize = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        int width = imageView.getWidth();
        if (width <= 0) width = layoutParams.width;
        if (width <= 0) width = imageView.getMaxWidth();
        if (width <= 0 || width == Integer.MAX_VALUE) width = displayMetrics.widthPixels;
        int height = imageView.getHeight();
        if (height <= 0) height = layoutParams.height;
        if (height <= 0) height = imageView.getMaxHeight();
        if (height <= 0 || height == Integer.MAX_VALUE) height = displayMetrics.heightPixels;
        imgSize.width = width;
        imgSize.height = height;
        return imgSize;
    }

    /*
     * 向任务队列加入任务的方法，参数为线程池的任务
     */
    private synchronized void addTasks(Runnable runnable) {
        // Synchronized with getTask so both threads see one consistent mTaskQueue.
        mTaskQueue.add(runnable);
        try {
            // Waits only on the first use; the permit is not given back, and after that the
            // handler field is already set.
            if (mPoolThreadHandler == null)
                mSemaphorePoolThreadHandler.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The message what value is only a trigger; handleMessage ignores it.
        mPoolThreadHandler.sendEmptyMessage(0x110);
    }

    /*
     * 取出一个任务的方法
     */
    private synchronized Runnable getTask() {
        // The default LIFO takes the newest request first, so the most recently requested images
        // decode first.
        if (mType == Type.FIFO) {
            return mTaskQueue.removeFirst();
        }
        return mTaskQueue.removeLast();
    }

    private Bitmap getBitmapFromLruCache(String key) {
        return mLruCache.get(key);
    }

    /**
     * A chained link made by loadImage carries only an ImageView and ProgressBar; name, path and
     * size come from the head task.
     */
    private class FTPDownTask {
        private String fileName;
        private ImageView imageView;
        private String localPath;
        private long fileSize;
        private ProgressBar mProgressBar;
        /** Another view that asked for this file while it was queued or downloading. */
        private volatile FTPDownTask other;

        public ProgressBar getmProgressBar() {
            return mProgressBar;
        }

        public void setmProgressBar(ProgressBar mProgressBar) {
            this.mProgressBar = mProgressBar;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
    }

    public synchronized void exit() {
        // Pending tasks and names are dropped, so any views waiting on them get no image.
        mDownLoadQueue.clear();
        taskCollection.clear();
        ssudpFtp.cancelDownlaod();
        System.out.println("-------------------------------");
        // Resets the status so the download thread resumes polling after the cancel.
        current_status = download_status_init;

        // Gives the permit back only when none is free, so a cancelled download does not leave the
        // loop blocked.
        if (mSemaphoreDownloadPool.availablePermits() == 0) {
            mSemaphoreDownloadPool.release();
        }
    }
}
