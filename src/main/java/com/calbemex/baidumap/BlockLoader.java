/*
 * Loads map blocks of points from a server by id and caches each parsed block in an LRU cache,
 * reporting results through a Callback. load hands cached blocks over at once and starts one
 * background request for the rest. While that request runs, later misses wait in pendingIds and go
 * out as one batch when it finishes. Changing the filter cancels the running request and empties
 * the cache.
 */
package com.calbemex.baidumap;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;

import com.calbemex.lab.util.LABResponse;
import com.calbemex.lab.util.OKHttpProvider;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockLoader {
    private static final int MAX_CACHE_SIZE = 512;
    private static final String TAG = "BlockLoader";
    private Callback callback;
    /**
     * The 512 limit is on the sum of BlockData.size() over all entries, not on the number of
     * entries.
     */
    private LruCache<Integer, BlockData> blockDataCache = new LruCache<Integer, BlockData>(MAX_CACHE_SIZE)
    {
        @Override
        protected int sizeOf(Integer key, BlockData value) {
            return value.size();
        }
    };

    private String url;
    private OkHttpClient okHttpClient;
    private String filterParam;

    private ArrayList<Integer> pendingIds = new ArrayList<>(); //line up for loading
    private LoadTask curLoadTask;

    public BlockLoader(Callback callback, String url) {
        this.callback = callback;
        this.url = url;
        this.okHttpClient = OKHttpProvider.getInstance();
    }

    /**
     * Cached blocks were fetched under the old filter, so a changed value drops the running
     * request, the queue and the whole cache; an equal value keeps everything.
     */
    public void setFilterParam(String filterParam) {
        if (!Utils.equals(this.filterParam, filterParam)) {
            this.filterParam = filterParam;
            cancel();
            blockDataCache.evictAll();
        }
    }

    /**
     * Cached blocks reach onData with cached=true before any request starts. Misses start a task
     * only when none is running; otherwise they are queued, possibly repeating ids already queued.
     */
    public void load(List<Integer> ids) {
        ArrayList<BlockData> cachedDataList = new ArrayList<>();
        ArrayList<Integer> loadingIds = new ArrayList<>();

        for (Integer id : ids) {
            BlockData bd = blockDataCache.get(id);
            if (bd == null) {
                loadingIds.add(id);
            } else {
                cachedDataList.add(bd);
            }
        }

        if (!cachedDataList.isEmpty()) {
            callback.onData(cachedDataList, true);
        }

        if (!loadingIds.isEmpty()) {
            if (curLoadTask == null) {
                curLoadTask = new LoadTask(loadingIds);
                curLoadTask.executeLoad();
            } else {
                pendingIds.addAll(loadingIds);
            }
        }
    }

    /**
     * cancel(false) does not interrupt the worker, so doInBackground checks isCancelled itself;
     * clearing curLoadTask at once lets the next load start a fresh task while the old one winds
     * down.
     */
    public void cancel() {
        if (curLoadTask != null) {
            curLoadTask.cancel(false);
            curLoadTask = null;
        }
        pendingIds.clear();
    }


    /**
     * Expects a non-empty id list. Example: url "/blocks", ids [3, 7], filter "type=1" gives
     * "/blocks?id=3,7&type=1"; a '?' after the first character makes the id join with '&' instead.
     */
    private String buildRequestUrl(List<Integer> ids) {
        StringBuilder sb = new StringBuilder(url.length() + ids.size() * 15);
        sb.append(url);
        if (url.lastIndexOf('?') > 0) {
            sb.append("&id=");
        } else {
            sb.append("?id=");
        }

        for (int id : ids) {
            sb.append(id).append(',');
        }
        sb.deleteCharAt(sb.length() - 1);

        if (!TextUtils.isEmpty(filterParam)) {
            if (filterParam.charAt(0) == '&') {
                sb.append(filterParam);
            } else {
                sb.append('&').append(filterParam);
            }
        }
        return sb.toString();
    }

    private void cacheData(List<BlockData> dataList) {
        for (BlockData data : dataList) {
            blockDataCache.put(data.getId(), data);
        }
    }

    /**
     * Points are grouped by blockId, with blocks in order of first point seen. Example: request
     * [1, 2, 3] with points of block ids 2, 2, 1 gives block 2 with two points, block 1 with one,
     * then an empty block 3.
     */
    private List<BlockData> handleData(JSONArray list, List<Integer> requestIds) throws JSONException {
        ArrayList<BlockData> blocks = new ArrayList<>();
        SparseArray<BlockData> dataMap = new SparseArray<>();
        int len = list.length();

        for (int i = 0; i < len; i++) {
            JSONObject pointJson = list.optJSONObject(i);
            if (pointJson != null) {
                PointData p =  new PointData(pointJson);
                // 判断点是否属于某个分块，如果没有，先创建一个分块。
                int id = p.blockId;
                BlockData bd = dataMap.get(id);
                if (bd == null) {
                    bd = new BlockData(id);
                    dataMap.put(id, bd);
                    blocks.add(bd);
                }
                bd.getPoints().add(p);
            }
        }

        // 添加空分块
        for (int id : requestIds) {
            // Empty blocks are cached like the others, so ids with no points are not requested
            // again while they stay cached.
            if (dataMap.get(id) == null){
                blocks.add(BlockData.empty(id));
            }
        }

        return blocks;
    }

    /**
     * Runs after a task ends; filterPending lets the callback drop ids it no longer needs, and all
     * the rest go out in one request.
     */
    private void loadPending() {
        if (pendingIds.isEmpty()) {
            return;
        }

        List<Integer> ids = callback.filterPending(pendingIds);
        pendingIds.clear();

        if (ids.isEmpty()) {
            return;
        }

        curLoadTask = new LoadTask(ids);
        curLoadTask.executeLoad();
    }

    @Override
    public String toString() {
        return "BlockLoader{\n" +
                "blockDataCache=" + blockDataCache +
                ", blockDataCacheSize=" + blockDataCache.size() + "\n" +
                "url='" + url + '\'' +
                "\npendingIds=" + pendingIds +
                '}';
    }

    private class LoadTask extends AsyncTask<Void, Void, List<BlockData>> {
        private List<Integer> blockIds;

        public LoadTask(List<Integer> blockIds) {
            this.blockIds = blockIds;
        }


        /**
         * Runs on a pool thread. An exception or a non-success response yields null, which
         * onPostExecute reports through onError; a cancelled task's null goes to onCancelled
         * instead.
         */
        @Override
        protected List<BlockData> doInBackground(Void... p) {
            String requestUrl = buildRequestUrl(blockIds);
            try {
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                // Closing the body releases the connection once the result is no longer wanted.
                if (isCancelled()) {
                    response.body().close();
                    return null;
                }
                LABResponse<JSONObject> labResponse = LABResponse.fromOkHttpResponse(response, JSONObject.class);
                if (labResponse.isSuccess() && labResponse.getData() != null) {
                    List<BlockData> blockDataList = handleData(labResponse.getData().getJSONArray("list"), blockIds);
                    if (isCancelled()) {
                        return null;
                    }
                    if (!blockDataList.isEmpty()) {
                        cacheData(blockDataList);
                        return blockDataList;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<BlockData> blockDataList) {
            if (blockDataList != null && !blockDataList.isEmpty()) {
                callback.onData(blockDataList, false);
            } else {
                callback.onError(blockIds);
            }
            // curLoadTask must be null before loadPending, so that if nothing is left to send, the
            // next load call can start a task.
            curLoadTask = null;
            loadPending();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task may end after a newer one took its place, so the field is cleared
            // only if it still points here.
            if (curLoadTask == this) {
                curLoadTask = null;
            }
        }

        public void executeLoad() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }




    public interface Callback {
        void onData(List<BlockData> blockDataList, boolean cached);
        void onError(List<Integer> blockIds);

        List<Integer> filterPending(List<Integer> pendingIds);
    }
}
