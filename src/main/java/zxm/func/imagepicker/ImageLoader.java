/*
 * Process-wide singleton that loads bitmaps from http URLs or local files into ImageViews, with an
 * LRU memory cache. displayImage tags the view with the path and serves a good-enough cache hit
 * straight away. Otherwise it queues a task, and addTask posts one message to a background looper
 * thread. That thread hands one task per message to a fixed pool, and a semaphore holds back
 * further tasks while threadCount are running. Results go through uiHandler and are applied only
 * if the view's tag still equals the path. The first getInstance call fixes threadCount and type;
 * later arguments are ignored.
 */
package zxm.func.imagepicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import app.util.ImageUtil;
import app.util.Logger;
import app.util.ScreenUtil;

/**
 * 图片加载器（带内存缓存）
 */
public class ImageLoader {

    /**
     * FIFO takes the oldest queued task. LIFO takes the newest, so views requested last load
     * first.
     */
    public enum Type {FIFO, LIFO}

    private Type loadType = Type.LIFO;

    private static ImageLoader instance;
    private LruCache<String, Bitmap> bitmapCache;
    private Thread pollingThread;
    private Handler threadHandler;          // 线程中的handler，创建新线程时指定
    /**
     * addTask waits on this until the polling thread has created threadHandler.
     */
    private Semaphore handlerReady = new Semaphore(0);      // 保证等线程中的handler建立之后再启动
    private Handler uiHandler;
    private ExecutorService threadPool;
    private LinkedList<Runnable> taskQueue;

    private Semaphore taskSema;   // 保证使用线程池中的线程不超过指定数量

    public static ImageLoader getInstance() {
        return getInstance(1, Type.LIFO);
    }

    // 单例模式，保证实例唯一
    public static ImageLoader getInstance(int threadCount, Type type) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(threadCount, type);
                }
            }
        }

        return instance;
    }

    private ImageLoader(int threadCount, Type type) {
        init(threadCount, type);
    }

    // 初始化后台轮询线程、缓存和线程池
    private void init(int threadCount, Type type) {
        // 后台轮询线程
        this.pollingThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                threadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // 线程池取出一个执行任务
                        threadPool.execute(takeTask());

                        try {
                            // The permit is taken after the handoff. Once threadCount tasks are
                            // running, this thread blocks here until one releases, and new tasks
                            // stay queued, where LIFO order still applies.
                            taskSema.acquire();     // 占用一个许可
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };

                // 释放一个信号量
                handlerReady.release();
                Looper.loop();
            }
        };
        this.pollingThread.start();

        // 获取最大运行内存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The cache size is in bytes: a 256 MB heap limit gives a 32 MB cache.
        int cacheSize = maxMemory / 8;   // 使用一部分内存当做图片缓存

        this.bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                // Counts each bitmap's pixel bytes so evictions match the byte budget.
                return value.getRowBytes() * value.getHeight();
            }
        };

        this.threadPool = Executors.newFixedThreadPool(threadCount);
        this.taskQueue = new LinkedList<>();
        this.loadType = type;
        this.taskSema = new Semaphore(threadCount);
    }

    /**
     * Synchronized with addTask so that the polling thread and the callers touch the queue under
     * the same lock.
     */
    private synchronized Runnable takeTask() {
        if (this.loadType == Type.FIFO)
            return this.taskQueue.removeFirst();
        else if (this.loadType == Type.LIFO)
            return this.taskQueue.removeLast();

        return null;
    }

    public void displayImage(final String path, final ImageView imageView) {
        if (TextUtils.isEmpty(path) || imageView == null)
            return;

        // The tag marks the latest path requested for this view, which matters when list rows are
        // recycled.
        imageView.setTag(path);
        // Created lazily on the first displayImage call and bound to that thread's looper, so that
        // first call has to come from the UI thread.
        if (this.uiHandler == null) {
            this.uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    UiMessage uiMessage = (UiMessage) msg.obj;
                    Bitmap bitmap = uiMessage.bitmap;
					ImageView imageView = uiMessage.imageView;
					String path = uiMessage.path;
					// Drops bitmaps for a path the view no longer shows.
					if (imageView.getTag().toString().equals(path))
						imageView.setImageBitmap(bitmap);
                }
            };
        }

        Bitmap bitmap = getCachedBitmap(path);
        // A cached bitmap is used when either side is within 100 px of the target. Example:
        // 200x150 cached for a 280x280 view passes because 200 >= 180. Otherwise the image is
        // reloaded at the new size.
        ImageSize imageSize = getImageSize(imageView);

        // load cached bitmap
        if (bitmap != null
                && (bitmap.getWidth() >= imageSize.width - 100    // allow loose 100px
                || bitmap.getHeight() >= imageSize.height - 100)) {

            // Even a cache hit goes through uiHandler, so the image is set on a later message
            // rather than in this call.
            deliverBitmap(path, imageView, bitmap);
        } else {
            addTask(new Runnable() {
                @Override
                public void run() {
                    // The "http" prefix also covers https URLs.
                    if (path.startsWith("http"))
                        downloadImage(path, imageView);
                    else
                        decodeLocalImage(path, imageView);
                    // Returns the permit taken by the polling thread so the next queued task can
                    // start.
                    taskSema.release();
                }

                private void downloadImage(String path, ImageView imageView) {
                    Bitmap bitmap = null;

                    try {
                        URL url = new URL(path);
                        try (InputStream in = url.openStream()) {
                            // Decoded at full size with no sampling. On failure the error is
                            // logged, nothing is delivered and the view keeps its placeholder.
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    } catch (Exception e) {
                        Logger.logError(this, e.toString());
                    }

                    if (bitmap != null) {
                        // add to cached
                        cacheBitmap(path, bitmap);
                        deliverBitmap(path, imageView, bitmap);
                    }
                }

                private void decodeLocalImage(String path, ImageView imageView) {
                    // direct decode
                    ImageSize imageSize = getImageSize(imageView);
                    Bitmap bitmap = decodeSampledBitmap(path, imageSize.width, imageSize.height);
                    // 旋转后放入缓存
                    Bitmap rotatedBitmap = ImageUtil.rotateBitmap(bitmap, path);
                    cacheBitmap(path, rotatedBitmap);
                    deliverBitmap(path, imageView, rotatedBitmap);
                }
            });
        }
    }

    private void deliverBitmap(String path, ImageView imageView, Bitmap bitmap) {
        Message msg = Message.obtain();
        UiMessage uiMessage = new UiMessage();
        uiMessage.bitmap = bitmap;
        uiMessage.path = path;
        uiMessage.imageView = imageView;
        msg.obj = uiMessage;

        this.uiHandler.sendMessage(msg);
    }

    protected void cacheBitmap(String path, Bitmap bitmap) {
		// Null results are skipped because LruCache rejects null values.
		if (bitmap != null)
			this.bitmapCache.put(path, bitmap);
    }

    private Bitmap decodeSampledBitmap(String path, int width, int height) {
        // load config
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    // 计算图片压缩比例
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // Example: a 4000x3000 image for a 480x480 target gives ratios 8.33 and 6.25, which round
        // to 8 and 6; the larger, 8, decodes at 500x375.
        if (width > reqWidth || height > reqHeight) {
            float widthRatio = width * 1.0f / reqWidth;
            float heightRatio = height * 1.0f / reqHeight;
            inSampleSize = Math.max(Math.round(widthRatio), Math.round(heightRatio));
        }

        return inSampleSize;
    }

    /**
     * Falls back from the measured size to layout params, then the reflected max size, then the
     * screen size. MATCH_PARENT and WRAP_CONTENT are negative, so they fall through.
     */
    protected ImageSize getImageSize(ImageView imageView) {
        ImageSize imageSize = new ImageSize();
        ViewGroup.LayoutParams lps = imageView.getLayoutParams();

        // get width
        int width = imageView.getWidth();    // get actual width
        if (width <= 0 && lps != null)     // get real width
            width = lps.width;
        // get field width
        if (width <= 0)
            width = getFieldValue(imageView, "mMaxWidth");
        // get screen
        if (width <= 0)
            width = ScreenUtil.getScreenWidth(imageView.getContext());

        // get height
        int height = imageView.getHeight();
        if (height <= 0 && lps != null)
            height = lps.height;
        // get field height
        if (height <= 0)
            height = getFieldValue(imageView, "mMaxHeight");
        // get screen
        if (height <= 0)
            height = ScreenUtil.getScreenHeight(imageView.getContext());

        imageSize.width = width;
        imageSize.height = height;

        return imageSize;
    }

    // 反射提取ImageView内的变量
    private static int getFieldValue(Object object, String fieldName) {
        int value = 0;

        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = field.getInt(object);

            // Zero, negative or MAX_VALUE results give 0, which pushes getImageSize on to the
            // screen size.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE)
                value = fieldValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    private synchronized void addTask(Runnable task) {
        this.taskQueue.add(task);
        try {
            // Only callers that arrive before the polling thread is ready wait here.
            if (this.threadHandler == null)
                this.handlerReady.acquire();    // 等待handler建立成功之后才允许继续
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.threadHandler.sendEmptyMessage(0x110);
    }

    private Bitmap getCachedBitmap(String key) {
        return this.bitmapCache.get(key);
    }

    private class ImageSize {
        int width;
        int height;
    }

    private class UiMessage {
        Bitmap bitmap;
        ImageView imageView;
        String path;
    }

}
