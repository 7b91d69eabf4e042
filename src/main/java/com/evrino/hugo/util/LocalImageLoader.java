/*
 * Loads images from local file paths into ImageViews, scaled down to each view's size and kept in
 * a memory cache. loadImge either posts a cached bitmap straight to a main-thread Handler or
 * queues a decode task. A dedicated looper thread hands queued tasks to a fixed pool. A semaphore
 * with one permit per pool thread makes the looper wait while all workers are busy; the queue
 * fills meanwhile, and LIFO order lets the most recent requests decode first. Results return
 * through the UI Handler, which sets a bitmap only if the view's tag still holds the same path.
 */
package com.evrino.hugo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class LocalImageLoader {

    /**
     * Keyed by file path and sized in bytes through sizeOf below.
     */
    private LruCache<String, Bitmap> mLruCache;

    // 线程池
    private ExecutorService mThreadPool;
    private static final int DEFAULT_THREAD_COUNT = 3;

    // 队列调度方式
    private Type mType = Type.LIFO;

    // 任务队列
    private LinkedList<Runnable> mTaskQueue;

    // 后台轮询线程
    private Thread mPoolThread;
    /**
     * Created on mPoolThread itself, so it stays null until that thread has run; addTasks waits on
     * mSemaphorePoolThreadHandler for it.
     */
    private Handler mPoolThreadHandler;

    // UI 线程中的Handler
    private Handler mUIHandler;

    /**
     * Starts with no permits. The looper thread releases one once mPoolThreadHandler exists, which
     * unblocks the first addTasks that finds it null.
     */
    private Semaphore mSemaphorePoolThreadHandler = new Semaphore(0);
    /**
     * One permit per worker: the looper takes a permit after each dispatch, and each task returns
     * it when done.
     */
    private Semaphore mSemaphoreThreadPool;

    private static LocalImageLoader mInstance;

    public enum Type {
        FIFO, LIFO;
    }

    // 单例获得LocalImageLoader实例
    public static LocalImageLoader getInstance() {
        // Double-checked creation locked on the ImageLoader class; getInstance builds the loader
        // with three threads and LIFO order.
        if (mInstance == null) {
            synchronized (ImageLoader.class) {
                if (mInstance == null) {
                    mInstance = new LocalImageLoader(DEFAULT_THREAD_COUNT,
                            Type.LIFO);
                }
            }
        }
        return mInstance;
    }

    private LocalImageLoader(int threadCount, Type type) {
        init(threadCount, type);
    }

    private void init(int threadCount, Type type) {

        // 后台轮询线程
        mPoolThread = new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                mPoolThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // 线程池取出一个去执行
                        mThreadPool.execute(getTask());
                        try {
                            mSemaphoreThreadPool.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // 释放一个信号量
                mSemaphorePoolThreadHandler.release();
                Looper.loop();
            }
        };
        mPoolThread.start();

        // 获取应用程序最大可用内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // One sixteenth of the heap limit, in bytes; for example, a 256 MB limit gives a 16 MB
        // cache.
        int cacheSize = maxMemory / 16;
        mLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts a bitmap by its pixel bytes, so the cache limit is a byte budget.
                return value.getRowBytes() * value.getHeight();
            }
        };

        mThreadPool = Executors.newFixedThreadPool(threadCount);
        mTaskQueue = new LinkedList<Runnable>();
        mType = type;

        mSemaphoreThreadPool = new Semaphore(threadCount);
    }

    /**
     * 从任务队列取出一个方法
     */
    private synchronized Runnable getTask() {
        // Runs once per looper message, and each message follows exactly one queued task, so the
        // queue holds at least one task here.
        if (mType == Type.FIFO) {
            return mTaskQueue.removeFirst();
        } else if (mType == Type.LIFO) {
            return mTaskQueue.removeLast();
        }
        return null;
    }

    public void loadImge(final String path, final ImageView imageView) {
        // set ImageView tag
        imageView.setTag(path);
        // Handler() binds to the looper of the thread that creates it. The first loadImge call
        // must therefore come from the main thread for bitmaps to be set there.
        if (mUIHandler == null) {
            mUIHandler = new Handler() {
                public void handleMessage(Message msg) {
                    ImgBeanHolder holder = (ImgBeanHolder) msg.obj;
                    Bitmap bm = holder.bitmap;
                    ImageView imageView = holder.imageView;
                    String path = holder.path;
                    // 将path和getTag存儲的path进行比較
                    if (imageView.getTag().toString().equals(path)) {
                        imageView.setImageBitmap(bm);
                    }
                };
            };
        }

        // 根据path在缓存中获取bitmap
        Bitmap bm = getBitmapFromLruCache(path);

        if (bm != null) {
            refreshBitmap(path, imageView, bm);
        } else {
            addTasks(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 加载图片
                        // 图片的压縮
                        // 1、获得图片需要显示的大小
                        ImageSize imageSize = getImageViewSize(imageView);
                        // 2、压縮图片
                        Bitmap bm = decodeSampledBitmapFromPath(path,
                                imageSize.width, imageSize.height);

                        // 3、把图片加入到缓存
                        addBitmapToLruCache(path, bm);

                        // bm is null when the file cannot be decoded. It is then not cached, and
                        // the view's image is cleared if its tag still matches.
                        refreshBitmap(path, imageView, bm);
                    } finally {
                        // Returns the permit the looper thread took, even when the task throws,
                        // so the next queued task can be dispatched.
                        mSemaphoreThreadPool.release();
                    }
                }
            });
        }
    }

    private void refreshBitmap(final String path, final ImageView imageView,
                               Bitmap bm) {
        Message message = Message.obtain();
        ImgBeanHolder holder = new ImgBeanHolder();
        holder.bitmap = bm;
        holder.path = path;
        holder.imageView = imageView;
        message.obj = holder;
        mUIHandler.sendMessage(message);
    }

    /**
     * 往缓存中增加一个图片
     *
     * @param path
     * @param bm
     */
    protected void addBitmapToLruCache(String path, Bitmap bm) {
        // The first bitmap cached for a path is kept; a later decode of the same path does not
        // replace it.
        if (getBitmapFromLruCache(path) == null) {
            if (bm != null)
                mLruCache.put(path, bm);
        }
    }

    /**
     * 根据图片需要显示的宽和高对图片进行压縮解码
     *
     * @param pathName
     * @param reqWidth
     * @param reqHeight
     */
    public Bitmap decodeSampledBitmapFromPath(String pathName, int reqWidth,
                                              int reqHeight) {
        // 第一次解析将inJustDecodeBounds设置为true，获取图片大小
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);

        opts.inSampleSize = caculateInSampleSize(opts, reqWidth, reqHeight);
        opts.inJustDecodeBounds = false;

        // The second pass decodes at the chosen sample size and returns null if the file is not a
        // decodable image.
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        return bitmap;
    }

    /**
     * 根据图片需要显示的宽和高以及实际图片的宽和高计算压縮图片比例
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     */
    private int caculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {

        // 压縮比例
        int inSampleSize = 1;
        int realWidth = options.outWidth;
        int realHeight = options.outHeight;
        // Example: a 4000x3000 image for a 1000x1000 view gives round(4.0)=4 and round(3.0)=3, so
        // the sample size is 4 and the decode is 1000x750. A size no larger than requested keeps
        // the value 1.
        if (realWidth > reqWidth || realHeight > reqHeight) {
            inSampleSize = Math.max(Math.round(realWidth * 1.0f / reqWidth),
                    Math.round(realHeight * 1.0f / reqHeight));
        }

        return inSampleSize;
    }

    /**
     * 获得ImageView需要显示的宽和高
     *
     * @param imageView
     */
    public ImageSize getImageViewSize(ImageView imageView) {
        ImageSize size = new ImageSize();

        DisplayMetrics metrics = imageView.getContext().getResources()
                .getDisplayMetrics();

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        int realWidth = imageView.getWidth();
        // Each dimension falls back through the measured size, the layout size (negative for
        // MATCH_PARENT and WRAP_CONTENT), the max size, then the screen size, and the first
        // positive value wins. A view that has not been laid out yet reports 0 from getWidth.
        if (realWidth <= 0) {
            realWidth = layoutParams.width;
        }
        if (realWidth <= 0) {
            realWidth = imageView.getMaxWidth();
        }
        if (realWidth <= 0) {
            realWidth = metrics.widthPixels;
        }

        int realHeight = imageView.getHeight();
        if (realHeight <= 0) {
            realHeight = layoutParams.height;
        }
        if (realHeight <= 0) {
            realHeight = imageView.getMaxHeight();
        }
        if (realHeight <= 0) {
            realHeight = metrics.heightPixels;
        }

        size.width = realWidth;
        size.height = realHeight;
        return size;
    }

    /**
     * Queues the task first, then, if needed, waits for the looper thread to publish its handler
     * before sending the dispatch message. The handler does not look at the message code.
     */
    private synchronized void addTasks(Runnable runnable) {
        mTaskQueue.add(runnable);
        try {
            if (mPoolThreadHandler == null)
                mSemaphorePoolThreadHandler.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mPoolThreadHandler.sendEmptyMessage(0x110);
    }

    /**
     * 根据path在缓存中获取bitmap
     *
     * @param key
     */
    private Bitmap getBitmapFromLruCache(String key) {
        return mLruCache.get(key);
    }

    /**
     * 封装一些图片实体
     */
    private class ImgBeanHolder {
        Bitmap bitmap;
        ImageView imageView;
        String path;
    }

    /**
     * Pixel width and height filled in by getImageViewSize.
     */
    public class ImageSize {
        public int width;
        public int height;
    }


    /**
     * 清空缓存
     */
    public void clearCache() {
        // evictAll empties the cache but leaves queued or running loads alone, and they may add
        // bitmaps again.
        if (mLruCache != null && mLruCache.size() > 0) {
            Log.d("CacheUtils", "mMemoryCache.size() " + mLruCache.size());
            mLruCache.evictAll();
            Log.d("CacheUtils", "mMemoryCache.size()" + mLruCache.size());
        }

    }
}
