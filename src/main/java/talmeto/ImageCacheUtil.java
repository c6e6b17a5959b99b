/*
 * Loads images from HTTP URLs through three levels: an in-memory LRU of decoded bitmaps, a
 * directory of re-encoded files, and finally the network on a four-thread pool. Callers reach it
 * through one process-wide instance, which initialize must create before getInstance is used. The
 * cache type picks the target size, the pixel format and a file-name prefix. The key built from
 * the URL and the type names both the memory entry and the disk file. Network results are written
 * to both caches before the callback fires, and disk housekeeping runs on the same pool as the
 * loads.
 */
package talmeto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片缓存工具类 优化图片加载速度和缓存管理
 */
public class ImageCacheUtil {
    // 缓存类型常量
    public static final int CACHE_TYPE_CATEGORY_LOGO = 1; // 顶级分类logo
    public static final int CACHE_TYPE_USER_AVATAR = 2; // 用户头像
    public static final int CACHE_TYPE_CAROUSEL = 3; // 轮播图
    public static final int CACHE_TYPE_POST_CONTENT = 4; // 帖子内容图片
    /**
     * The default branches in the key and size switches map this value and any unknown int to the
     * same handling.
     */
    public static final int CACHE_TYPE_OTHER = 5; // 其他图片

    // 内存缓存大小
    private static final int MEMORY_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
    // 磁盘缓存大小
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    // 线程池，用于异步加载图片
    private ExecutorService executorService;
    // 内存缓存
    private LruCache<String, Bitmap> memoryCache;
    // 磁盘缓存目录
    private File diskCacheDir;

    // 单例实例
    private static ImageCacheUtil instance;

    /**
     * Reached only through initialize. The order of steps matters: cleanExpiredCache submits to
     * executorService, so it must run after the pool exists, otherwise execute throws and the
     * catch there silently skips the cleanup.
     */
    private ImageCacheUtil(File cacheDir) {
        // 初始化内存缓存
        memoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
            // Measuring entries in bytes makes the 10MB limit a byte budget, e.g. an 800x600
            // ARGB_8888 bitmap costs 800*600*4 = 1,920,000 bytes, so about five such bitmaps fit
            // before the least recently used one is evicted.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // 返回图片的字节大小
                return value.getByteCount();
            }
        };

        // 初始化磁盘缓存目录
        diskCacheDir = new File(cacheDir, "image_cache");
        // The mkdirs result is not checked; if the directory cannot be created, later writes fail
        // inside saveToDiskCache and are caught there.
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }

        // 初始化线程池，用于异步加载
        executorService = Executors.newFixedThreadPool(4);

        // 清理过期缓存
        cleanExpiredCache();
    }

    /**
     * 获取单例实例
     */
    public static synchronized ImageCacheUtil getInstance() {
        // Throws rather than creating the instance lazily, because creating it needs a cache
        // directory that only initialize receives.
        if (instance == null) {
            throw new IllegalStateException("ImageCacheUtil must be initialized first");
        }
        return instance;
    }

    /**
     * 初始化单例实例
     */
    public static void initialize(File cacheDir) {
        // Only the first call has any effect; later calls with a different directory are ignored
        // and the first directory stays in use.
        if (instance == null) {
            instance = new ImageCacheUtil(cacheDir);
        }
    }

    /**
     * 图片加载回调接口
     */
    public interface ImageLoadCallback {
        /**
         * Runs on the calling thread for memory and disk hits, but on a pool or fallback thread
         * after a network load, so UI updates must be posted to the main thread by the receiver.
         */
        void onImageLoaded(Bitmap bitmap);
        /**
         * Reached for a null or empty URL, a non-200 response, any exception while fetching, or
         * data that cannot be decoded.
         */
        void onImageLoadFailed();
    }

    /**
     * 加载图片（默认类型）
     */
    public void loadImage(String imageUrl, ImageLoadCallback callback) {
        loadImageWithType(imageUrl, CACHE_TYPE_OTHER, callback);
    }

    /**
     * 加载图片（指定缓存类型）
     */
    public void loadImageWithType(String imageUrl, int cacheType, ImageLoadCallback callback) {
        // An empty URL fails at once, before any key is built or thread is used.
        if (imageUrl == null || imageUrl.isEmpty()) {
            if (callback != null) {
                callback.onImageLoadFailed();
            }
            return;
        }

        // 生成缓存键
        String cacheKey = getCacheKeyWithType(imageUrl, cacheType);

        // 首先检查内存缓存
        Bitmap cachedBitmap = getFromMemoryCache(cacheKey);
        // A recycled bitmap is treated as a miss, and the lookup falls through to disk.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            if (callback != null) {
                callback.onImageLoaded(cachedBitmap);
            }
            return;
        }

        // 检查磁盘缓存
        Bitmap diskCachedBitmap = getFromDiskCache(cacheKey);
        // The disk lookup decodes the file on the calling thread, so a disk hit costs a file
        // decode before this method returns.
        if (diskCachedBitmap != null && !diskCachedBitmap.isRecycled()) {
            // 放入内存缓存
            putToMemoryCache(cacheKey, diskCachedBitmap);
            if (callback != null) {
                callback.onImageLoaded(diskCachedBitmap);
            }
            return;
        }

        // 执行异步加载
        try {
            // If the pool rejects the task, the same task runs on a fresh thread, so a load is
            // still attempted.
            executorService.execute(new ImageLoadTask(imageUrl, cacheKey, cacheType, callback));
        } catch (Exception e) {
            // 如果线程池不可用，使用新线程加载
            new Thread(new ImageLoadTask(imageUrl, cacheKey, cacheType, callback)).start();
        }
    }

    /**
     * 加载顶级分类logo图片
     */
    public void loadCategoryLogo(String imageUrl, ImageLoadCallback callback) {
        loadImageWithType(imageUrl, CACHE_TYPE_CATEGORY_LOGO, callback);
    }

    /**
     * 加载用户头像图片
     */
    public void loadUserAvatar(String imageUrl, ImageLoadCallback callback) {
        loadImageWithType(imageUrl, CACHE_TYPE_USER_AVATAR, callback);
    }

    /**
     * 加载轮播图图片
     */
    public void loadCarouselImage(String imageUrl, ImageLoadCallback callback) {
        loadImageWithType(imageUrl, CACHE_TYPE_CAROUSEL, callback);
    }

    /**
     * 加载帖子内容图片
     */
    public void loadPostContentImage(String imageUrl, ImageLoadCallback callback) {
        loadImageWithType(imageUrl, CACHE_TYPE_POST_CONTENT, callback);
    }

    /**
     * 加载帖子内容缩略图
     */
    public void loadPostContentThumbnail(String imageUrl, ImageLoadCallback callback) {
        // Shares the post-content type, so a thumbnail and a full image of the same URL get the
        // same key and the same cached bitmap.
        loadImageWithType(imageUrl, CACHE_TYPE_POST_CONTENT, callback);
    }

    /**
     * 图片加载任务
     */
    private class ImageLoadTask implements Runnable {
        private String imageUrl;
        private String cacheKey;
        private int cacheType;
        private ImageLoadCallback callback;

        public ImageLoadTask(String imageUrl, String cacheKey, int cacheType, ImageLoadCallback callback) {
            this.imageUrl = imageUrl;
            this.cacheKey = cacheKey;
            this.cacheType = cacheType;
            this.callback = callback;
        }

        /**
         * Writes to memory, then to disk, then calls back, so a later request for the same key can
         * be served from cache as soon as the callback runs.
         */
        @Override
        public void run() {
            // 从网络加载图片
            Bitmap bitmap = loadFromNetwork(imageUrl);
            if (bitmap != null && !bitmap.isRecycled()) {
                // 存入内存缓存
                putToMemoryCache(cacheKey, bitmap);

                // 存入磁盘缓存
                saveToDiskCache(cacheKey, bitmap);

                // 在加载线程中回调
                if (callback != null) {
                    // Invoked on the worker thread that ran the task.
                    callback.onImageLoaded(bitmap);
                }
            } else {
                if (callback != null) {
                    callback.onImageLoadFailed();
                }
            }
        }

        /**
         * 从网络加载图片
         */
        private Bitmap loadFromNetwork(String imageUrl) {
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            try {
                // A malformed URL throws here, and the catch below turns it into a null result.
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoInput(true);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Only 200 proceeds; any other code returns null without reading the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();

                    // 解码图片，计算采样率
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels,
                    // but it consumes the stream, which is why a second request fetches the bytes
                    // again.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    inputStream = null;
                    connection.disconnect();

                    // 重新连接获取图片
                    connection = (HttpURLConnection) url.openConnection();
                    // The second request's response code is not checked; if it returns no image,
                    // decodeStream yields null and the task reports failure.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.connect();
                    inputStream = connection.getInputStream();

                    // 根据缓存类型调整图片大小和质量
                    switch (cacheType) {
                        // Each case sets a target box for calculateInSampleSize; RGB_565 uses 2
                        // bytes per pixel against 4 for ARGB_8888 and drops alpha, e.g. a 96x96
                        // logo takes 18,432 bytes.
                        case CACHE_TYPE_CATEGORY_LOGO:
                            // 分类logo通常是小图标，压缩得更小
                            options.inSampleSize = calculateInSampleSize(options, 96, 96);
                            options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更省内存的格式
                            break;
                        case CACHE_TYPE_USER_AVATAR:
                            // 用户头像通常是方形小图
                            options.inSampleSize = calculateInSampleSize(options, 72, 72);
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            break;
                        case CACHE_TYPE_CAROUSEL:
                            // 轮播图需要较高质量
                            options.inSampleSize = calculateInSampleSize(options, 800, 600);
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            break;
                        case CACHE_TYPE_POST_CONTENT:
                            // 帖子内容图片质量要求中等
                            options.inSampleSize = calculateInSampleSize(options, 600, 400);
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            break;
                        default:
                            // 其他图片默认处理
                            options.inSampleSize = calculateInSampleSize(options, 400, 300);
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            break;
                    }
                    // Must be reset, or the second decode would again return only bounds and a
                    // null bitmap.
                    options.inJustDecodeBounds = false;

                    return BitmapFactory.decodeStream(inputStream, null, options);
                }
                // Reached for any code other than 200, e.g. 404.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * 计算采样率
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Returns a power of two that keeps both halved sides at or above the target. Example
            // with the default 400x300 and a 2000x1500 image: halves are 1000 and 750; the factor
            // goes 1 to 2 (750>=300, 1000>=400), then 2 to 4 (375>=300, 500>=400), then stops at 4
            // (187<300), giving 500x375.
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;

            // An image already inside the box, e.g. a 100x100 avatar against 72x72 after halving
            // to 50, keeps factor 1 and is never upscaled.
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
    }

    /**
     * 从内存缓存获取图片
     */
    private Bitmap getFromMemoryCache(String key) {
        // Reads and writes share this lock so the check-then-put in putToMemoryCache sees a
        // consistent map.
        synchronized (memoryCache) {
            return memoryCache.get(key);
        }
    }

    /**
     * 存入内存缓存
     */
    private void putToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry under the key is kept and the new bitmap is not stored.
        if (getFromMemoryCache(key) == null && bitmap != null && !bitmap.isRecycled()) {
            synchronized (memoryCache) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * 从磁盘缓存获取图片
     */
    private Bitmap getFromDiskCache(String key) {
        // The key is used directly as the file name, so keys must stay valid file names.
        File cacheFile = new File(diskCacheDir, key);
        if (cacheFile.exists() && cacheFile.length() > 0) {
            try {
                // Decodes at full stored size with default options, so a disk hit keeps the
                // sampled size written by saveToDiskCache, not the source image's size.
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                // 删除损坏的缓存文件
                cacheFile.delete();
            }
        }
        return null;
    }

    /**
     * 存入磁盘缓存
     */
    private void saveToDiskCache(String key, Bitmap bitmap) {
        // The bitmap written here is the already sampled one, so disk files hold the reduced
        // image, not the downloaded bytes.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        File cacheFile = new File(diskCacheDir, key);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(cacheFile);
            // 根据图片格式选择压缩方式
            if (key.endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // 清理可能的不完整文件
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 生成带类型的缓存键
     */
    private String getCacheKeyWithType(String imageUrl, int cacheType) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses the platform default charset to turn the URL into bytes.
            md.update(imageUrl.getBytes());
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();

            // 添加类型前缀便于管理和分类
            String typePrefix;
            // Must stay in step with getCacheTypePrefix, because clearCacheByType and
            // getCacheSizeByType find files by these prefixes.
            switch (cacheType) {
                case CACHE_TYPE_CATEGORY_LOGO:
                    typePrefix = "category_";
                    break;
                case CACHE_TYPE_USER_AVATAR:
                    typePrefix = "avatar_";
                    break;
                case CACHE_TYPE_CAROUSEL:
                    typePrefix = "carousel_";
                    break;
                case CACHE_TYPE_POST_CONTENT:
                    typePrefix = "post_";
                    break;
                default:
                    typePrefix = "other_";
                    break;
            }
            sb.append(typePrefix);

            // 转换为十六进制字符串
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0..255, and the padding keeps two
                // digits per byte, e.g. 0x0A becomes "0a", so the 16 MD5 bytes always give 32 hex
                // characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }

            // 添加扩展名
            if (imageUrl.contains(".png")) {
                // Matches ".png" anywhere in the URL, including a query string, e.g. an avatar URL
                // with ".png" gives "avatar_" plus 32 hex digits plus ".png".
                sb.append(".png");
            } else {
                sb.append(".jpg");
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Math.abs keeps the name free of a minus sign except for Integer.MIN_VALUE, whose
            // absolute value is still negative.
            return "fallback_" + Math.abs(imageUrl.hashCode());
        }
    }

    /**
     * 清理过期缓存（超过7天的文件）
     */
    private void cleanExpiredCache() {
        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    // 604,800,000 ms, which still fits in int arithmetic before widening to long.
                    long expirationTime = 7 * 24 * 60 * 60 * 1000; // 7天

                    if (diskCacheDir.exists() && diskCacheDir.isDirectory()) {
                        File[] files = diskCacheDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                // Age is measured from the file's last write; disk hits do not
                                // touch the file, so a file read often but written once still
                                // expires.
                                if (currentTime - file.lastModified() > expirationTime) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // 线程池不可用时忽略
        }
    }

    /**
     * 清理所有缓存
     */
    public void clearAllCache() {
        // 清理内存缓存
        synchronized (memoryCache) {
            // Memory is cleared at once on the calling thread, while disk deletion is queued
            // behind any pending loads.
            memoryCache.evictAll();
        }

        // 清理磁盘缓存
        try {
            // Files written by loads that finish after this task runs survive the clear.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (diskCacheDir.exists() && diskCacheDir.isDirectory()) {
                        File[] files = diskCacheDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                file.delete();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // 线程池不可用时忽略
        }
    }

    /**
     * 按类型清理缓存
     */
    public void clearCacheByType(int cacheType) {
        // Only disk files of the type are removed; bitmaps of that type stay in the memory cache
        // and are still served from it.
        final String typePrefix = getCacheTypePrefix(cacheType);

        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (diskCacheDir.exists() && diskCacheDir.isDirectory()) {
                        File[] files = diskCacheDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                // The prefix test uses file names, so fallback keys, which carry
                                // no type prefix, are never matched.
                                if (file.getName().startsWith(typePrefix)) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // 线程池不可用时忽略
        }
    }

    /**
     * 获取缓存类型前缀
     */
    private String getCacheTypePrefix(int cacheType) {
        // Mirrors the prefixes in getCacheKeyWithType; changing one without the other breaks
        // type-based clearing and sizing.
        switch (cacheType) {
            case CACHE_TYPE_CATEGORY_LOGO:
                return "category_";
            case CACHE_TYPE_USER_AVATAR:
                return "avatar_";
            case CACHE_TYPE_CAROUSEL:
                return "carousel_";
            case CACHE_TYPE_POST_CONTENT:
                return "post_";
            default:
                return "other_";
        }
    }

    /**
     * 获取缓存大小（字节）
     */
    public long getCacheSize() {
        // Runs on the calling thread and sums only the files directly in the directory; an empty
        // or missing directory gives 0.
        long size = 0;
        if (diskCacheDir.exists() && diskCacheDir.isDirectory()) {
            File[] files = diskCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * 获取指定类型的缓存大小（字节）
     */
    public long getCacheSizeByType(int cacheType) {
        // Counts only prefixed files, so files under fallback keys appear in getCacheSize but
        // under no type.
        long size = 0;
        final String typePrefix = getCacheTypePrefix(cacheType);

        if (diskCacheDir.exists() && diskCacheDir.isDirectory()) {
            File[] files = diskCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith(typePrefix)) {
                        size += file.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        // 清理内存缓存
        synchronized (memoryCache) {
            // Only the memory cache is emptied; the pool, the disk files and the instance remain,
            // so later loads still work.
            memoryCache.evictAll();
        }
    }
}
