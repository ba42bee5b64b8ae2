/*
 * Downloads packs on a bounded thread pool and reports each stage on the default EventBus.
 * loadItems submits a PackDownloadTask for each pack id and records its Future in the shared
 * futures map, which isLoaded and isAvailable read under the same lock. Each task tries one or
 * more URLs through an OkHttp client whose interceptor wraps response bodies in
 * ProgressResponseBody, so that bytes read become progress events through postProgress. Streamed
 * bytes go to a ChunkWriter. On success completeDownload posts the ready and finished events,
 * while failures go through reportError, and the task removes its Future once no further link will
 * be tried.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.data.resource.NamedResource;
import com.ixlevia.photostudio.sources.SectionSource;
import com.ixlevia.photostudio.utils.packs.ChunkCompleteListener;
import com.ixlevia.photostudio.utils.packs.ChunkWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class PackDownloader extends SectionSource {
    private okhttp3.OkHttpClient client;
    private ChunkCompleteListener listener;
    /**
     * Maps a pack id to its submitted Future. It is guarded by synchronizing on the map itself,
     * and an entry stays until its task stops trying links.
     */
    private HashMap<Integer, Future> futures;
    private ThreadPoolExecutor executor;

    public PackDownloader(ChunkCompleteListener listener) {
        this.listener = listener;
        
        // Forwards only intermediate reads to postProgress. The final read, with done true, posts
        // nothing, since the end is reported by completeDownload or reportError.
        ResultListener resultListener = new ResultListener<Object>() {
            @Override
            public void onResult(int id, int progress, boolean done, Object value) {
                if (!done)
                    postProgress(id, progress, null);
            }
        };
        
        futures = new HashMap<>();
        // define specific parameters for connection
        client = new okhttp3.OkHttpClient.Builder()
                // timeouts of 30 seconds each
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new okhttp3.Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // extract id from request
                        String q = chain.request().header("packId");
                        // Every request built by PackDownloadTask carries a packId header. A
                        // request sent through this client without it makes parseInt throw.
                        int id = Integer.parseInt(q);
                        okhttp3.Response originalResponse = chain.proceed(chain.request());
                        // register response listener to call it to update download process
                        return originalResponse.newBuilder().body(new ProgressResponseBody(id, originalResponse.body(), resultListener)).build();
                    }
                }).build();

        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // The pool size is twice the core count plus one, capped at 10. For example, 2 cores give
        // 5 threads, and 8 cores give 17, which becomes 10.
        int n = NUMBER_OF_CORES * 2 + 1;
        if (n > 10) {
            n = 10;
        }
        // prepare thread pool to store current works
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Core and maximum sizes match and the queue is unbounded, so extra tasks wait in the
        // queue instead of adding threads.
        executor = new ThreadPoolExecutor(n, n, 20, TimeUnit.MILLISECONDS, queue);
    }

    private void postPackReady(int id) {
        // Listeners compare the name with the section titles (SectionSource.fontsTitle, ...).
        String name = ServiceLocator.getStoreRegistry().getPackFileName(id);
        EventBus.getDefault().post(new NamedResource(id, name));
    }

    public void postProgress(int id, int progress, Object values) {
        DownloadEvent event = new DownloadEvent(2, id, progress);
        EventBus.getDefault().post(event);
    }

    public void reportError(int id, int errorCode, String text, Object errorReason) {
        // Code -100 is set for an unknown host, so that case does not set the stored failure flag.
        if (errorCode != -100) {
            ServiceLocator.getResourceLoader().putString("DOWNLOAD_MANAGER_FAILED", "1");
        }
        
        // Resetting to 0 clears the partial byte count that ProgressResponseBody wrote during the
        // read.
        ServiceLocator.getStoreRegistry().getPack(id).setProgress(0);
        // log error details
        Logger.log("extra", text);
        Logger.log("packId", id);
        Logger.log("error", errorCode);
        Logger.log("save_on_sd_card", ServiceLocator.getResourceLoader().getCached("SAVE_ON_SDCARD2"));
        // Looking up the external directory can throw. Its failure is logged instead, so the rest
        // of the report still runs.
        try {
            Logger.log("sd_path", FileIOTools.getExternalDataDir(ServiceLocator.getContext()));
        } catch (Exception e) {
            Logger.log("sd_path_error", e.toString());
        }
        Logger.logException(new Exception("Download pack error"));
        if (ServiceLocator.getResourceLoader().isCachedTrue("USE_FLURRY")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("result", "error");
            params.put("err_reason", String.valueOf(errorCode));
            ServiceLocator.logEvent("Add-Ons installs", params);
        }

        // This class posts kind 4 only for errors, alongside 1 for start, 2 for progress and 3 for
        // completion.
        DownloadEvent event = new DownloadEvent(4, id, errorCode, text);
        EventBus.getDefault().post(event);
    }

    public void postStarted(int id, Object extras) {
        DownloadEvent event = new DownloadEvent(1, id, 0);
        EventBus.getDefault().post(event);
    }

    @Override
    public void loadItems(Pack value) {
        int id = value.getSize();
        PackDownloadTask task = new PackDownloadTask(client, id);
        // The check and the submit happen under one lock, so two calls for the same id during a
        // running download submit only one task. A finished or absent Future allows a new submit.
        synchronized (futures) {
            if (!isAvailable(id)) {
                Future<?> future = executor.submit(task);
                futures.put(id, future);            
            }
        }
    }

    @Override
    public boolean isLoaded() {
        synchronized (futures) {
            // True only when no task holds an entry, that is, when no pack is queued or still
            // trying links.
            return futures.isEmpty();
        }
    }

    @Override
    public boolean isAvailable(int id) {
        Future future;
        synchronized (futures) {
            future = futures.get(id);
        }
        // A Future that is present but done counts as not available, so loadItems may submit that
        // id again.
        return future != null && !future.isDone();    
    }
    
    private class PackDownloadTask implements Runnable {

        private final okhttp3.OkHttpClient client;
        private int packId;

        PackDownloadTask(okhttp3.OkHttpClient client, int packId) {
            this.client = client;
            this.packId = packId;
        }

        @Override
        public void run() {
            Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
            // a relative url is tried against every known server in turn
            String url = pack.getPreviewUrl();
            String[] servers = ServiceLocator.getSessionCookies().getItemNames();
            String[] links;
            // A URL not starting with http is treated as a path and joined to each server name.
            // With no servers the links array is empty and the loop body never runs.
            boolean isSubUrl = !url.startsWith("http");
            if (isSubUrl) {
                links = new String[servers.length];
                for (int j = 0; j < servers.length; j++) {
                    links[j] = servers[j] + url;
                }
            } else {
                links = new String[] { url };
            }
            for (int j = 0; j < links.length; j++) {
                url = links[j];
                boolean nextLink = false;
                InputStream rs = null;
                InputStream in = null;
                okhttp3.Response response = null;
                ChunkWriter packWriter = null;
                try {
                    // prepare request
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .header("packId", String.valueOf(packId))
                            .url(url)
                            .build();
                    // notify about start of download process for current item
                    postStarted(packId, null);

                    // do request synchronously
                    response = client.newCall(request).execute();
                    // return code based on response status
                    if (!response.isSuccessful()) {

                        // A non-successful reply reports the HTTP code and returns without trying
                        // the remaining links.
                        reportError(packId, response.code(), response.message(), null);
                        completeDownload(packId, null);
                        return;
                    }

                    String pathPack = FileIOTools.getDataDir(ServiceLocator.getContext());
                    Pack loadedPack = ServiceLocator.getStoreRegistry().getPack(packId);
                    // Files are written under the data directory, in a folder named after the
                    // pack.
                    String stickersDir = FileIOTools.createDirectoryForPack(pathPack, loadedPack.getName());

                    rs = response.body().byteStream();
                    in = new BufferedInputStream(rs);

                    byte[] buffer = new byte[1024];
                    int count;
                    packWriter = new ChunkWriter(stickersDir,
                            ServiceLocator.getStoreRegistry().getPackStickerNames(packId),
                            ServiceLocator.getStoreRegistry().getPackItemIds(packId),
                            ServiceLocator.getStoreRegistry().getPackLoader(pack.getSize()));

                    int size = 0;
                    // Reading pulls bytes through ProgressResponseBody, so each chunk both feeds
                    // the ChunkWriter and advances progress.
                    while ((count = in.read(buffer)) > 0) {
                        packWriter.dataReceived(buffer, 0, count);
                        size += count;
                    }

                    // The byte total must equal the pack's count. A mismatch is thrown as a plain
                    // Exception and reported below with code -1.
                    if (loadedPack.getCount() != size) {
                        throw new Exception("Parse error in unpack files");
                    }

                    loadedPack.setProgress(size);
                    loadedPack.setInstalled(true);
                    ServiceLocator.getStoreRegistry().updatePack(loadedPack);
                    completeDownload(packId, null);
                    // Stops trying further links once one has succeeded.
                    break;
                } catch (IOException e) {
                    if (EffectConstants.enabled) {
                        System.out.println("::::IOException: " + e);
                    }
                    // An unsuccessful response keeps its HTTP code, a full-disk message gives
                    // 1006, an unknown host gives -100, and anything else stays -1.
                    int error = -1;
                    String text = e.toString();
                    if (response != null && !response.isSuccessful()) {
                        error = response.code();
                        text = response.message();
                    } else if (text.contains("No space left") || text.contains("ENOSPC")) {
                        error = 1006;
                    } else if (e instanceof UnknownHostException)
                        error = -100;
                    // Any error except a full disk moves on to the next link while one remains.
                    // For example, with three links a timeout on index 0 tries index 1, but a
                    // timeout on index 2 is reported. Setting nextLink keeps the finally block
                    // from removing the Future.
                    if (error != 1006 && j < links.length - 1) {
                        nextLink = true;
                        continue;
                    }
                    text += FileIOTools.getExtraInfo(ServiceLocator.getContext());
                    // Records which link was the last one tried.
                    text += " Index: " + j;
                    reportError(packId, error, text, null);
                    return;
                } catch (Exception e) {
                    String text = e.toString();
                    text += FileIOTools.getExtraInfo(ServiceLocator.getContext());
                    reportError(packId, -1, text, null);
                    return;
                } finally {
                    // Runs on every exit, including continue and return, closing the response, the
                    // writer and both streams.
                    if (response != null) {
                        response.close();
                    }

                    if (packWriter != null) {
                        packWriter.closeFile();
                    }

                    FileIOTools.close(in);
                    FileIOTools.close(rs);

                    // The Future entry is removed only once no further link will be tried.
                    if (!nextLink) {
                        synchronized (futures) {
                            futures.remove(packId);
                        }
                    }
                }
            }
        }
    }

    public void completeDownload(int id, Object extras) {
        Pack pack = ServiceLocator.getStoreRegistry().getPack(id);
        ServiceLocator.getItemRepository().addPack(pack);
        // The ready callback and event fire only while the pack is flagged as downloading. The
        // completion event is posted in every case.
        if (pack.isDownloading()) {
            listener.onFileDone(id);
            postPackReady(pack.getSize());
        }
        DownloadEvent event = new DownloadEvent(3, id, 0);
        EventBus.getDefault().post(event);
    }

    private static class ProgressResponseBody extends okhttp3.ResponseBody {
        private final okhttp3.ResponseBody originalBody;
        private final SectionSource.ResultListener<Object> listener;
        private okio.BufferedSource bufferedSource;
        private final int packId;
        private Pack pack;

        ProgressResponseBody(int id, okhttp3.ResponseBody responseBody, ResultListener<Object> listener) {
            this.packId = id;
            this.originalBody = responseBody;
            this.listener = listener;
            pack = ServiceLocator.getStoreRegistry().getPack(packId);
        }
        
        private okio.Source wrapSource(okio.Source source) {
            return new okio.ForwardingSource(source) {
                // Running total for this body. There is one wrapped source per body because
                // source() caches it.
                long totalBytesRead = 0L;

                @Override
                public long read(okio.Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    pack.setProgress((int) totalBytesRead);
                    // The percent is bytes read over content length times 100. For example, 512 of
                    // 2048 bytes gives 25, and the int cast truncates any fraction.
                    listener.onResult(packId, (int) ((double) totalBytesRead / originalBody.contentLength() * 100.0), bytesRead == -1, null);
                    return bytesRead;
                }
            };
        }

        @Override
        public okhttp3.MediaType contentType() {
            return originalBody.contentType();
        }

        @Override
        public long contentLength() {
            return originalBody.contentLength();
        }

        @Override
        public okio.BufferedSource source() {
            // Built lazily and cached, so repeated source() calls share one buffer and one byte
            // count.
            if (bufferedSource == null) {
                bufferedSource = okio.Okio.buffer(wrapSource(originalBody.source()));
            }
            return bufferedSource;
        }

        @Override
        public void close() {
            super.close();
        }
    }
    
}
