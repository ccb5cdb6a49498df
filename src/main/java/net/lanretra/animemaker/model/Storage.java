package net.lanretra.animemaker.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Storage {
    @Nullable
    private static AnimeFile currentAnimeFile;


    /**
     * Never returns null: the first access creates and stores a new file with one blank frame.
     */
    @NonNull
    public static AnimeFile currentFile() {
        if (currentAnimeFile == null) {
            createNewAnimeFile();
        }
        return currentAnimeFile;
    }

    public static void createNewAnimeFile() {
        final Realm realm = Realm.getDefaultInstance();

        // Only logs the IDs of existing files; nothing here changes them.
        for (AnimeFile animeFile : realm.where(AnimeFile.class).findAll()) {
            Log.v("AnimeFile", animeFile.getId());
        }

        // The object is created inside the transaction, so currentAnimeFile is set before this
        // method returns.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AnimeFile file = realm.createObject(AnimeFile.class);
                file.setId(UUID.randomUUID().toString());
                file.setCreatedDate(new Date());
                // New files start at speed 5. This is the value sent later as "speed" on upload.
                file.setSpeed(5);
                currentAnimeFile = file;

                AnimeFrame frame = realm.createObject(AnimeFrame.class);
                AnimeFrame.init(frame);
                file.getFrames().add(frame);
                // The frame records its owning file's ID, which needs the ID set above.
                frame.setFileId(file.getId());
            }
        });
    }

    /**
     * Replaces the cached current file with no check. A null resets it, so the next currentFile()
     * creates a new file.
     */
    public static void setCurrentFile(AnimeFile file) {
        currentAnimeFile = file;
    }

    public static List<AnimeFile> allFiles() {
        final Realm realm = Realm.getDefaultInstance();
        final List<AnimeFile> ret = new ArrayList<>();
        // Newest first, by creation date.
        final RealmResults<AnimeFile> result = realm.where(AnimeFile.class).findAllSorted("createdDate", Sort.DESCENDING);
        for (AnimeFile desc : result) {
            ret.add(desc);

            Log.v("file", "------------");
            Log.v("file", desc.getId());
            for (AnimeFrame frame : desc.getFrames()) {
                Log.v("file", "frame");
                for (AnimeLine line : frame.getLines()) {
                    Log.v("file", "- line:" + line.getPoints().size());
                }
            }
        }
        return ret;
    }

    public static void deleteAnime(final String animeFileId) {
        Log.i("storage", "deleting:" + animeFileId);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Removes only the AnimeFile row; frames and lines linked to it are not deleted
                // here.
                AnimeFile animeDescription = realm.where(AnimeFile.class).equalTo("id", animeFileId).findFirst();
                // findFirst returns null for an unknown ID, and this line would then throw.
                animeDescription.deleteFromRealm();
            }
        });
        Log.i("storage", "deleted:" + animeFileId);
    }
}
