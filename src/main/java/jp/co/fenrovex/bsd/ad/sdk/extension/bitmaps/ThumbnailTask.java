package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Stack;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

/**
 * This class provides asynchronous load of bitmap.<br>
 * Request range to load thumbnail, and index to expand range linearly.
 */
public class ThumbnailTask extends AsyncTask<Void, Boolean, Void> {

    /**
     * resize (look BitmapUtils.loadSquareBitmap other)
     */
    private static final int FILTER_LAST_IMAGE_SIZE = 100;

    /**
     * quality of saved jpeg image
     */
    private static final int SAVE_JPEG_QUALITY = 90;

    /**
     * task running flag, true means task is running
     */
    private volatile boolean running;
    /**
     * canceled flag, set true when task is interrupted
     */
    private boolean cached;

    /**
     * bitmap adapter, can be null
     */
    private BaseAdapter adapter;

    /**
     * requested index list<br>
     * entry is added when calls request_range(...)
     */
    private ArrayList<Integer> requested = new ArrayList<Integer>();

    /**
     * LIFO stack, current queue to be processed<br>
     * entries is pushed to stack from index in requested
     */
    private Stack<Integer> pending = new Stack<Integer>();

    /**
     * image path array (File.getPath())<br>
     * empty string means images does not have path
     */
    private ArrayList<String> paths = new ArrayList<String>();

    /**
     * cached image path array<br>
     * set when the same name cached files exist<br>
     * empty string means cache does not exist
     */
    private ArrayList<String> cachedPaths = new ArrayList<String>();

    /**
     * thumbnail bitmap cache
     */
    private BitmapCache cache = new BitmapCache();

    /**
     * number of bitmaps the cache can hold
     */
    private int thumbSize;
    /**
     * current loading thumbnail window size
     */
    private int windowSize;
    /**
     * current loading first thumbnail index
     */
    private int firstIndex;
    /**
     * current loading last thumbnail index
     */
    private int lastIndex;
    /**
     * state that all request loading is finished
     */
    private volatile boolean finished;

    /**
     * progressupdate state, [first=1, other=2, update=3]
     */
    private int state;

    /**
     * image rotation flags
     */
    private ArrayList<Boolean> rotations = null;

    /**
     * constructer
     */
    public ThumbnailTask() {
        running = false;
        firstIndex = 0;
        lastIndex = 0;
    }

    /**
     * Decode the file of the index.<br>
     * <ul>
     * <li>no cache file path<br>
     * load original file without caching.</li>
     * <li>cache file path exists<br>
     * load original file, resize and save it as cache.</li>
     * </ul>
     * 
     * @param index
     *            index of loading thumbnail
     * @param path
     *            file path
     * @param doLoad
     *            if doLoad return bitmap, or not
     * @return bitmap of specified index
     */
    private Bitmap decodeFile(int index, String path, boolean doLoad) {
        // check filename and extension
        if (path == null || path.equals("")) {
            return null;
        }
        // Returns an int that is passed on as the rotate argument to the load helpers; it is not a
        // yes/no result.
        int rotate = BitmapUtils.isImageFile(path);
        String ext = MediaUtils.getLowerExtension(path);
        if (ext == null) {
            return null;
        }

        // cache not use
        String saveName = MediaUtils.getThumbnailPath(path, true);
        // A null thumbnail path means nothing is cached for this file. Only "image/..." types are
        // decoded here, and the result is never saved. For example, "image/jpeg" matches, but a
        // bare "image/" does not.
        if (saveName == null) {
            if (ext.matches("image/..*")) {
                Bitmap image = null;

                try {
                    Bitmap loaded = BitmapUtils.loadSquareBitmapWithConfig(path,
                            FILTER_LAST_IMAGE_SIZE, rotate, Bitmap.Config.RGB_565);
                    // CHECKSTYLE:OFF
                    boolean isRotate =
                            rotations.isEmpty() ? false : rotations.get(index);
                    image = isRotate ? BitmapUtils.rotateBitmap(loaded, 180.0F) : loaded;
                    // CHECKSTYLE:ON
                } catch (Exception e) {
                    Logger.error(e.toString());
                } catch (OutOfMemoryError e) {
                    Logger.error(e.toString());
                    // After an OutOfMemoryError, image stays null, so the caller gets null and can
                    // try again later.
                    System.gc();
                }

                return image;
            } else {
                return null;
            }
        }
        // PDFs are never decoded here, even when a thumbnail path exists.
        if (ext.equals("application/pdf")) {
            return null;
        }
        Bitmap image = null;

        // make image
        try {
            // load bitmap and resize
            image = BitmapUtils.loadSquareBitmap(path,
                    FILTER_LAST_IMAGE_SIZE,
                    rotate);
        } catch (Exception e) {
            Logger.error(e.toString());
            image = null;
        }

        if (image == null) {
            Logger.error("");
            return null;
        } else {
            // The 180° turn is applied before saving, so the cache file already holds the rotated
            // image. If the save fails, the bitmap is kept and cachedPaths stays "", so the next
            // load decodes the file again.
            try {
                // CHECKSTYLE:OFF
                boolean isRotate =
                        rotations.isEmpty() ? false : rotations.get(index);
                image = isRotate ? BitmapUtils.rotateBitmap(image, 180.0F) : image;
                // CHECKSTYLE:ON
                String cache = BitmapUtils.saveBitmap(
                        AppConstants.THUMBNAIL_DIR,
                        image,
                        MediaUtils.getFileName(saveName),
                        SAVE_JPEG_QUALITY);
                // cache created
                cachedPaths.set(index, cache);
            } catch (Exception e) {
                // save failed
                // cache file does not exist
            } catch (OutOfMemoryError e) {
                Logger.error(e.toString());
                if (image != null) {
                    image.recycle();
                    image = null;
                }
                System.gc();
            }
            // With doLoad false, the cache file is still written, but the bitmap is not returned
            // to the caller.
            if (!doLoad) {
                return null;
            }

            return image;
        }
    }

    /**
     * Get bitmap of specified positon.<br>
     * Check order is [1]memory cache, [2]cache file, [3]original file.<br>
     * If cache is not exists, save cache caution that decode_file method is
     * called.
     * 
     * @param position
     *            index of loading thumbnail
     * @return bitmap if success, otherwise null
     */
    private Bitmap loadBitmap(int position, boolean doLoad) {
        // range check
        if (position < 0 || position + 1 > paths.size()) {
            return null;
        }

        // has memory cache?
        Bitmap bit = getBitmap(position);
        if (bit != null) {
            return bit;
        }
        String name = paths.get(position);
        // use created cache, and load
        String cache = cachedPaths.get(position);
        // "" means the cache file has not been looked up yet. Once a fresh file is found, it is
        // remembered so later calls skip the check.
        if (cache.equals("")) {
            // check that the cache file is fresh
            cache = MediaUtils.getThumbnailIfFresh(paths.get(position), true);
            if (cache == null) {
                // no fresh
                state = 3;
                return decodeFile(position, name, doLoad);
            }
            // cache exists
            cachedPaths.set(position, cache);
        }

        int rotate = BitmapUtils.isImageFile(name);
        try {
            // The rotations flag is not applied here, because a file saved by decodeFile is
            // already rotated.
            bit = BitmapUtils.loadSquareBitmapWithConfig(cache,
                    FILTER_LAST_IMAGE_SIZE,
                    rotate,
                    Bitmap.Config.RGB_565);

        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return bit;
    }

    /**
     * reset parameters
     */
    private void resetState() {
        running = false;
        clearAll();
    }

    /**
     * finish loading and clear cache
     */
    private void finishLoading() {
        // The memory cache is emptied before the adapter is notified, so views that call getBitmap
        // again get null.
        cache.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        finished = true;
    }

    /**
     * add specified index to the queue
     * 
     * @param index
     *            specified index
     */
    private void enqueue(int index) {
        pending.push(index);
        requested.add(index);
    }

    /**
     * reduce cache size to make cache bitmap can be loaded
     * 
     * @return true if success
     */
    private boolean reduceThumbSize() {
        // Halve the cache size, but never below the visible window. For example, with thumbSize 40
        // and windowSize 24, halving gives 20, which is below 24, so this returns false.
        thumbSize /= 2;
        if (thumbSize < windowSize) {
            Logger.error("");
            return false;
        }

        // create bitmaps again
        cache.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        try {
            // create can throw OutOfMemoryError again. In that case this returns false and runLoop
            // stops loading.
            cache.create(thumbSize);
            pending.clear();
            // Pushing in the order the indices were requested rebuilds the same LIFO order as the
            // original enqueue calls, so visible items are reloaded first.
            for (int i = 0; i < requested.size(); i++) {
                pending.push(requested.get(i));
            }
            return true;
        } catch (OutOfMemoryError e) {
            Logger.error(e.toString());
            return false;
        }
    }

    /**
     * Search specified index was queued in requested.<br>
     * If this index was already queued, skip load of this position.
     * 
     * @param index
     *            specified index
     * @return true if index was queued
     */
    private boolean isQueued(int index) {
        for (int i = 0; i < requested.size(); i++) {
            // The Integer is unboxed, so this compares values, not references.
            if (requested.get(i) == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Process one element. Pop the top index, and decode and cache.
     * 
     * @return true when the pending queue is empty or a bitmap was loaded
     */
    private boolean loadNext() {
        // cant load
        if (running == false) {
            return false;
        }
        // pending queue is null
        if (pending.size() == 0) {
            return true;
        }

        // get the top index
        int first = pollQueued();
        if (first < 0) {
            return true;
        }
        // load bitmap, and save cache
        Bitmap bit = loadBitmap(first, true);
        // Inside [firstIndex, lastIndex), publish false so updateProgress may skip the redraw. At
        // lastIndex, publish true to force one. Indices outside the range publish nothing.
        if (bit != null) {
            // cache to memory
            cache.put(first, bit);

            // inside the requested range
            if (firstIndex <= first && first < lastIndex) {

                // not the last one, update may be skipped
                publishProgress(false);
            } else if (first == lastIndex) {
                // last visible index
                publishProgress(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Pop one head element from pending.<br>
     * 
     * @return specified index, or sign.
     */
    synchronized private int pollQueued() {
        // -1 is the sentinel for an empty queue; loadNext treats it like an empty queue.
        if (pending.size() == 0) {
            return -1;
        }
        return pending.pop();
    }

    /**
     * Clear pending and requested.
     */
    synchronized private void clearQueue() {
        pending.clear();
        requested.clear();
    }

    /**
     * Clear queue, and cache.
     */
    synchronized private void clearAll() {
        pending.clear();
        requested.clear();
        cache.clear();
    }

    /**
     * main loop to process cache, must be called asynchronously
     * 
     * @param params
     *            parameters, ignored
     * @return always null
     */
    protected Void runLoop(Void... params) {

        // process requested bitmaps, and create caches of all files
        for (int index = 0; index < paths.size(); index++) {
            // same as canceled()
            if (cached) {
                return null;
            }
            // Requested indices are drained before each step of the sequential pass, so visible
            // items take priority over prefetching.
            while (pending.size() != 0) {
                // if cancel in pending loop, cancel flag missing
                // so we have twice canceled()
                if (cached) {
                    return null;
                }
                try {
                    loadNext();
                } catch (OutOfMemoryError e) {
                    Logger.error(e.toString());
                    // On OutOfMemoryError, the cache size is halved and every requested index is
                    // queued again. If that fails, loading ends for good and finished is set.
                    boolean reloadQueue = this.reduceThumbSize();
                    if (!reloadQueue) {
                        // failed to load
                        // clear cache
                        finishLoading();
                        return null;
                    }
                }
            }
            // update message
            publishProgress(true);
            if (cached) {
                return null;
            }
            try {
                // load bitmap and save
                loadBitmap(index, false);
            } catch (OutOfMemoryError e) {
                Logger.error(e.toString());
                System.gc();
            }
        }

        // After the sequential pass, the thread waits until request, requestRange or cancelLoading
        // calls notifyAll. cancel(true) interrupts the wait, and the loop then re-checks cached.
        while (!cached) {
            while (pending.size() != 0) {
                if (cached) {
                    return null;
                }
                try {
                    loadNext();
                } catch (OutOfMemoryError e) {
                    Logger.error(e.toString());
                    boolean reloadQueue = this.reduceThumbSize();
                    if (!reloadQueue) {
                        finishLoading();
                        return null;
                    }
                }
            }
            // update at finished pending process
            publishProgress(true);
            try {
                // wait for notify
                synchronized (this) {
                    // wait() must hold this monitor, the same one used by the notifyAll callers.
                    if (pending.size() == 0) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * use this method to interrupt loading.<br>
     */
    public void cancelLoading() {
        // Once cached is set, further calls do nothing.
        if (cached) {
            return;
        }
        // notify the another wait
        try {
            synchronized (this) {
                notifyAll();
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        if (running) {
            // cached is set only while running, and cancel(true) only while the task is RUNNING
            // and not already cancelled.
            cached = true;
            if (getStatus() == Status.RUNNING
                    && !isCancelled()) {
                cancel(true);
            }
        }
    }

    /**
     * request specified index to add pending queue. top of the queue.
     * 
     * @param index
     *            index will add
     */
    public void request(int index) {
        synchronized (this) {
            // Requests are ignored before startLoading. An index already in requested is ignored
            // until requestRange or clearAll empties the list.
            if (running == false || index < 0) {
                return;
            } else if (isQueued(index)) {
                return;
            }
            // store as ranges
            this.firstIndex = index;
            this.lastIndex = index;
            // add to queue
            enqueue(index);

            try {
                // notify the another wait
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
    }

    /**
     * request range of loading.
     * priority is from high to low.<br>
     * 1. specified range, from first index<br>
     * 2. outside first & last
     * 
     * @param first
     *            first index of request
     * @param last
     *            last index of request
     */
    public void requestRange(int first, int last) {

        synchronized (this) {
            // Calls before startLoading are ignored, as are inverted ranges.
            if (running == false || first < 0 || first > last) {
                return;
            }
            this.firstIndex = first;
            this.lastIndex = last;
            // reduceThumbSize will not shrink the cache below this window.
            windowSize = last - first + 1;

            // clear pending queue
            clearQueue();

            // calculate expand_size
            int expSize = (thumbSize - (last - first + 1)) / 2;
            // add to range [first-exp_size, last+exp_size)
            // existence checking of pushed indexes is omitted
            for (int i = expSize; i >= 1; i--) {
                // expSize = (thumbSize - windowSize) / 2. For example, thumbSize 40 with range
                // 10..19 gives (40 - 10) / 2 = 15. Margin indices are pushed from farthest to
                // nearest, so the nearest pop first. Index 0 and the last path are never pushed as
                // margin. When thumbSize <= windowSize, no margin is added.
                int front = first - i;
                int back = last + i;
                if (front > 0) {
                    enqueue(front);
                }
                if (back < paths.size() - 1) {
                    enqueue(back);
                }
            }

            // add reverse first fw screen range
            // because, of queue is LIFO
            for (int i = last; i >= first; i--) {
                // The range is pushed last to first and after the margins, so first pops before
                // everything else.
                enqueue(i);
            }

            try {
                // notify the another wait
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }
    }

    /**
     * start asynchronous image load.
     *
     * @param activity image activity
     * @param adapter view adapter(can be null)
     * @param items source file uri arrays (shallow copied)
     * @param squareSize number of bitmaps the cache can hold
     * @param rotations rotated image flag array
     */
    public void startLoadingUris(
            final Activity activity,
            final BaseAdapter adapter,
            final Uri[] items,
            final int squareSize,
            final ArrayList<Boolean> rotations) {

        // argument check
        if (activity == null || items == null) {
            return;
        }

        // convert
        ArrayList<String> paths = new ArrayList<String>();
        paths.clear();

        for (int i = 0; i < items.length; i++) {
            paths.add(MediaUtils.getPathFromUri(activity.getContentResolver(),
                    items[i]));
        }

        // start thumbnail creation
        startLoadingFull(adapter, paths.toArray(new String[0]), squareSize,
                rotations);
    }

    /**
     * set defined adapter that is called in onProgressUpdate.<br>
     * call this method after run startLoading...()
     * 
     * @param adapter
     *            new adapter
     */
    public void setAdapter(BaseAdapter adapter) {
        // Ignored unless a load has started.
        if (running) {
            this.adapter = adapter;
        }
    }

    /**
     * 
     * @param adapter
     *            call UI update method
     * @param items
     *            an array of loading files
     * @param squareSize
     *            number of bitmaps the cache can hold
     */
    public void startLoading(
            final BaseAdapter adapter,
            final String[] items,
            final int squareSize) {
        startLoadingFull(adapter, items, squareSize, null);
    }

    /**
     * 
     * @param adapter
     *            call UI update method
     * @param items
     *            an array of loading files
     * @param squareSize
     *            number of bitmaps the cache can hold
     * @param rotations
     *            rotate flags
     */
    public void startLoadingFull(
            final BaseAdapter adapter,
            final String[] items,
            final int squareSize,
            final ArrayList<Boolean> rotations) {

        // argument check
        if (squareSize <= 0 || items == null || adapter == null) {
            // A null adapter, a nonpositive squareSize, or null or empty items leave the task
            // unstarted.
            return;
        }

        if (items.length == 0) {
            return;
        }

        if (rotations == null) {
            this.rotations = new ArrayList<Boolean>();
            this.rotations.clear();
            for (int i = 0; i < items.length; i++) {
                this.rotations.add(false);
            }
        } else {
            // The caller's list is used as is. If it is non-empty, it needs an entry for each
            // item.
            this.rotations = rotations;
        }

        // prepare path and cache name
        this.thumbSize = squareSize;
        clearAll();
        paths.clear();
        cachedPaths.clear();
        for (int i = 0; i < items.length; i++) {
            paths.add(items[i]);
            cachedPaths.add("");
        }
        this.adapter = adapter;

        // running must be true before execution so that request calls are accepted. An AsyncTask
        // can be executed only once, so a second start on the same instance throws
        // IllegalStateException.
        this.running = true;
        // start processing content
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /*
     * This method executes on UI thread.
     */

    /**
     * clear all queue and cache
     * 
     * @param result
     *            result of runLoop
     */
    protected void finishTask(Void result) {
        super.onPostExecute(result);
        // Sets running to false, so getBitmap returns null from here on.
        this.resetState();
    }

    /**
     * This method executes on UI thread. <br>
     * call UI thread update view
     * 
     * @param info
     *            [0]is right index of update
     */
    protected void updateProgress(Boolean... info) {
        if (cached) {
            return;
        }

        if (adapter != null) {
            // Starting from state 1, two non-forced updates are skipped (1→2, 2→3), and the third
            // notifies and resets state to 1. A true update always notifies.
            if (state < 3 && !info[0]) {
                // update count skip
                state++;
            } else {
                adapter.notifyDataSetChanged();
                state = 1;
            }
        }
    }

    public Bitmap getBitmap(int i) {
        if (running) {
            return cache.get(i);
        } else {
            return null;
        }
    }

    /**
     * return whole load finished
     * @return is loading finished
     */
    public boolean isLoadFinished() {
        return this.finished;
    }

    /**
     * get bitmap from memory cache or storage
     * @param i image index
     * @return bitmap
     */
    public Bitmap getBitmapOrLoad(int i) {
        // loadBitmap may decode the file and write the cache file on the calling thread.
        if (paths.size() < i + 1) {
            return null;
        }

        return loadBitmap(i, true);
    }

    /**
     * tried to run in the background
     */
    @Override
    protected Void doInBackground(Void... params) {
        return this.runLoop(params);
    }

    /**
     * execute at cancel, reset
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.resetState();
    }

    /**
     * execute at finish, reset
     * 
     * @param result
     *            execute result
     */
    @Override
    protected void onPostExecute(Void result) {
        finishTask(result);
    }

    /**
     * before execute, init parameters
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // This runs before doInBackground, so the cache is created with thumbSize before runLoop
        // uses it.
        state = 1;
        cached = false;
        cache.create(thumbSize);
        finished = false;
    }

    /**
     * called in publishProgress
     * 
     * @param info
     *            argument
     */
    @Override
    protected void onProgressUpdate(Boolean... info) {
        updateProgress(info);
    }
}
