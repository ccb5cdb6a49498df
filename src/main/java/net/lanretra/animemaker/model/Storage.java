/*
 * Keeps the anime currently being edited and wraps the database work on animes, frames and colour
 * history, plus one renderer setting. Two database APIs appear side by side. Methods taking a
 * Realm use the Java API, and those taking a TypedRealm or MutableRealm use the Kotlin one, where
 * a MutableRealm means the caller is inside a write. The current anime is a static field:
 * setCurrentFile sets it, currentFile creates it on first use, and other code such as the uploader
 * reads it. The renderer flag lives in shared preferences, not in the database.
 */
package net.lanretra.animemaker.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.kotlin.MutableRealm;
import io.realm.kotlin.TypedRealm;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.JvmClassMappingKt;

import net.lanretra.animemaker.renderer.CachingRenderer;

public class Storage {
    /**
     * Shared by every caller in the process; null until a file is chosen or created.
     */
    @Nullable
    private static AnimeFile currentAnimeFile;


    @NonNull
    public static AnimeFile currentFile() {
        // Creates and stores a new anime lazily, so the result is non-null even on first use.
        if (currentAnimeFile == null) {
            createNewAnimeFile();
        }
        return currentAnimeFile;
    }

    public static void createNewAnimeFile() {
        final Realm realm = Realm.getDefaultInstance();

        // Only logs the ids of the stored animes before the new one is added.
        for (AnimeFile animeFile : realm.where(AnimeFile.class).findAll()) {
            Log.v("AnimeFile", animeFile.getId());
        }

        // The file and its first blank frame are created in one transaction. The frame stores the
        // file's id so it can be traced back to its anime.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AnimeFile file = realm.createObject(AnimeFile.class);
                file.setId(UUID.randomUUID().toString());
                file.setCreatedDate(new Date());
                file.setSpeed(NEW_ANIME_SPEED);
                currentAnimeFile = file;

                AnimeFrame frame = realm.createObject(AnimeFrame.class);
                AnimeFrame.init(frame);
                file.getFrames().add(frame);
                frame.setFileId(file.getId());
            }
        });
    }

    public static void setCurrentFile(AnimeFile file) {
        currentAnimeFile = file;
    }

    public static List<AnimeFile> allFiles() {
        final Realm realm = Realm.getDefaultInstance();
        final List<AnimeFile> ret = new ArrayList<>();
        // Newest first by creation date. The loop also logs each file's frames and the point count
        // of every line.
        final RealmResults<AnimeFile> result = realm.where(AnimeFile.class).sort("createdDate", Sort.DESCENDING).findAll();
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
                // The lookup and the delete share one transaction.
                AnimeFile animeDescription = realm.where(AnimeFile.class).equalTo("id", animeFileId).findFirst();
                RealmObject.deleteFromRealm(animeDescription);
            }
        });
        realm.close();
        Log.i("storage", "deleted:" + animeFileId);
    }

    /**
     * Speed given to each anime made by createNewAnimeFile or createNewAnime.
     */
    private static final int NEW_ANIME_SPEED = 5;
    private static final String PREFERENCES = "storage";
    private static final String KEY_USE_RENDERER_V2 = "use_renderer_v2";

    /**
     * The anime with that id; one that does not exist is a programming error.
     */
    @NonNull
    public static AnimeFile findAnimeFile(TypedRealm realm, String id) {
        // Throws IllegalArgumentException when no anime has the id, whereas the Realm overload
        // returns null.
        AnimeFile file = realm.query(JvmClassMappingKt.getKotlinClass(AnimeFile.class), "id == $0", id).first().find();
        if (file == null) {
            throw new IllegalArgumentException("anime file is not found: " + id);
        }
        return file;
    }

    @Nullable
    public static AnimeFrame findAnimeFrame(TypedRealm realm, String id) {
        // Returns null when no frame has the id.
        return realm.query(JvmClassMappingKt.getKotlinClass(AnimeFrame.class), "id == $0", id).first().find();
    }

    /**
     * A new anime, not yet stored: one blank frame, the default speed, and premium when made by
     * a premium user.
     */
    @NonNull
    public static AnimeFile createNewAnime(boolean isPremium) {
        AnimeFile file = new AnimeFile();
        file.setCreatedDate(new Date());
        file.touch();
        file.setSpeed(NEW_ANIME_SPEED);
        file.setPremium(isPremium);
        AnimeFrame frame = new AnimeFrame();
        // Links the frame to the file by id while both exist only in memory.
        frame.setFileId(file.getId());
        file.getFrames().add(frame);
        return file;
    }

    /**
     * Legacy Realm Java forms, called by the older screens.
     */
    @Nullable
    public static AnimeFile findAnimeFile(Realm realm, String id) {
        return realm.where(AnimeFile.class).equalTo("id", id).findFirst();
    }

    @Nullable
    public static AnimeFrame findAnimeFrame(Realm realm, String id) {
        return realm.where(AnimeFrame.class).equalTo("id", id).findFirst();
    }

    /**
     * Deletes only the AnimeFile object of each empty anime. The MutableRealm overload below also
     * deletes its frames and its background frame.
     */
    public static void deleteEmptyAnimes(Realm realm) {
        for (AnimeFile file : realm.where(AnimeFile.class).findAll()) {
            if (hasNoLines(file)) {
                RealmObject.deleteFromRealm(file);
            }
        }
    }

    private static boolean hasNoLines(AnimeFile file) {
        // Starts true when there is no background frame or it has no lines, and stays true only
        // while every frame is empty. An anime with no frames and no background counts as empty. A
        // single line anywhere, background included, keeps the anime.
        boolean empty = file.getBackgroundFrame() == null || file.getBackgroundFrame().getLines().isEmpty();
        for (AnimeFrame frame : file.getFrames()) {
            empty = empty && frame.getLines().isEmpty();
        }
        return empty;
    }

    /**
     * Deletes every anime that has no line in any of its frames, with its frames.
     */
    public static void deleteEmptyAnimes(MutableRealm realm) {
        // TRUEPREDICATE matches every stored anime.
        for (AnimeFile file : realm.query(JvmClassMappingKt.getKotlinClass(AnimeFile.class), "TRUEPREDICATE").find()) {
            if (hasNoLines(file)) {
                deleteAnime(realm, file);
            }
        }
    }

    public static void deleteAnime(MutableRealm realm, AnimeFile file) {
        // The background frame, when present, and all frames are deleted before the file, so none
        // of its frames outlive it.
        if (file.getBackgroundFrame() != null) {
            realm.delete(file.getBackgroundFrame());
        }
        realm.delete(file.getFrames());
        realm.delete(file);
    }

    /**
     * Drops the cached bitmaps of animes that are no longer stored.
     */
    public static void cleanupBitmapCache(TypedRealm realm, CachingRenderer renderer) {
        for (String id : renderer.cachedAnimeIds()) {
            // A count of 0 means the anime is no longer stored, so its cache is dropped. Ids still
            // in the database keep their cache.
            if (realm.query(JvmClassMappingKt.getKotlinClass(AnimeFile.class), "id == $0", id).count().find() == 0) {
                renderer.deleteAnimeCache(id);
            }
        }
    }

    /**
     * The colours chosen last, newest first, at most count of them.
     */
    @NonNull
    public static List<Integer> loadColorHistories(TypedRealm realm, int count) {
        final List<Integer> ret = new ArrayList<>();
        for (ColorHistory history : realm.query(JvmClassMappingKt.getKotlinClass(ColorHistory.class), "TRUEPREDICATE")
                .sort("_selectedAt", io.realm.kotlin.query.Sort.DESCENDING).find()) {
            // The check comes before the add, so a count of 0 gives an empty list. A negative
            // count never equals the size, so every colour is returned.
            if (ret.size() == count) {
                break;
            }
            ret.add(history.getColor());
        }
        return ret;
    }

    /**
     * The same for the older palette, on the legacy store.
     */
    @NonNull
    public static List<Integer> loadColorHistories(Realm realm, int count) {
        final List<Integer> ret = new ArrayList<>();
        // limit caps the result at count inside the query itself.
        for (ColorHistory history : realm.where(ColorHistory.class).sort("_selectedAt", Sort.DESCENDING).limit(count).findAll()) {
            ret.add(history.getColor());
        }
        return ret;
    }

    /**
     * Records the colour as chosen now; a colour chosen before moves to the front instead of
     * standing twice.
     */
    public static void addColorHistory(MutableRealm realm, int color) {
        // Looks up an earlier entry for the same colour, so this method never adds a second entry
        // for a colour it finds.
        ColorHistory history = realm.query(JvmClassMappingKt.getKotlinClass(ColorHistory.class), "color == $0", color).first().find();
        if (history == null) {
            history = new ColorHistory();
            history.setColor(color);
            history.setSelectedAt(LocalDateTime.now());
            realm.copyToRealm(history, io.realm.kotlin.UpdatePolicy.ALL);
        } else {
            // The found entry is already a managed object inside the write, so setting its time is
            // stored without any copy.
            history.setSelectedAt(LocalDateTime.now());
        }
    }

    public static boolean isUseRendererV2(Context context) {
        // Gives false until setUseRendererV2 stores a value.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_USE_RENDERER_V2, false);
    }

    public static void setUseRendererV2(Context context, boolean use) {
        // apply writes to disk in the background, but the new value can be read from these
        // preferences at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_RENDERER_V2, use).apply();
    }
}
