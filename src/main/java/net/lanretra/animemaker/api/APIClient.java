/*
 * Uploads the current anime to the web service: first its speed through an info update, then each
 * frame as a PNG, one request at a time. uploadStart posts the work to the main thread. Each
 * success callback bumps the shared progress counter, reports it to the delegate and starts the
 * next request, so frames go out strictly in list order. Any failure logs the error, reports
 * completion as false and ends the chain. Running out of frames reports true.
 */
package net.lanretra.animemaker.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Iterator;

import net.lanretra.animemaker.model.AnimeFile;
import net.lanretra.animemaker.model.AnimeFrame;
import net.lanretra.animemaker.model.Storage;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class APIClient {
    private APIClientDelegate delegate;
    /**
     * Requests finished so far in the current upload. upload resets it to 0, and the frame code
     * reads it to derive each frame's index.
     */
    private int progress = 0;
    /**
     * Frame count plus one. With 3 frames the delegate sees 0/4 at the start, then 1/4 after the
     * info update, up to 4/4.
     */
    private int total;

    private final int userId;
    private final int animeId;
    private final String uploadToken;
    private final RestAdapter adapter;

    public APIClient(int animeId, int userId, String uploadToken, APIClientDelegate delegate){
        this.animeId = animeId;
        this.userId = userId;
        this.uploadToken = uploadToken;
        this.delegate = delegate;
        adapter = new RestAdapter
                .Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(Const.WEB_ENDPOINT)
                .build();
    }

    public void uploadStart() {
        // Runs upload on the main looper, so it and its first delegate call happen on the UI
        // thread whichever thread calls uploadStart.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });

    }

    private void upload() {
        final AnimeFile animeFile = Storage.currentFile();
        total = animeFile.getFrames().size() + 1; // +1 for anime info update.
        progress = 0;
        delegate.uploadProgress(progress, total);

        adapter.create(UploadAPI.class).updateAnimeInfo(userId, animeId, uploadToken,  animeFile.getSpeed(), new Callback<UploadResponse>() {
            @Override
            public void success(UploadResponse uploadResponse, Response response) {
                progress++;
                delegate.uploadProgress(progress, total);
                // Frames start only after the info update succeeds. The same iterator is then
                // handed from one callback to the next.
                final Iterator<AnimeFrame> iterator = animeFile.getFrames().iterator();
                uploadFrames(iterator);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("update-anime-info", error.toString());
                delegate.uploadCompletion(false);
            }
        });
    }

    private void uploadFrames(final Iterator<AnimeFrame> framesIterator) {
        // An anime with no frames reports success right after the info update.
        if (!framesIterator.hasNext()) {
            Log.i("uploadFrames", "upload frame finish");
            delegate.uploadCompletion(true);
            return;
        }
        final AnimeFrame frame = framesIterator.next();

        // Each frame is written to a PNG under the delegate's cache directory before it is sent as
        // an image/png part.
        final File file = AnimeFrame.exportToPNGFile(frame, delegate.getCacheDir());
        final TypedFile typedFile = new TypedFile("image/png", file);

        // Frames are sent in order after the info update, so the frames sent so far give the
        // index, whatever file is current by now.
        int index = progress - 1;
        adapter.create(UploadAPI.class).uploadFrame(userId, animeId, uploadToken, index, typedFile, new Callback<UploadResponse>() {
            @Override
            public void success(UploadResponse uploadResponse, Response response) {
                progress++;
                delegate.uploadProgress(progress, total);

                uploadFrames(framesIterator);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("uploadFrams", error.toString());
                delegate.uploadCompletion(false);
            }
        });

    }

    /**
     * Receives progress and completion, and supplies the directory where frame PNGs are exported.
     */
    public interface APIClientDelegate {
        void uploadProgress(int progress, int total);
        void uploadCompletion(Boolean success);
        File getCacheDir();
    }
}
