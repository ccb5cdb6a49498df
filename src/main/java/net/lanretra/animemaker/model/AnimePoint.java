package net.lanretra.animemaker.model;

import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

@RealmClass
public class AnimePoint extends RealmObject {
    private float x, y;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Copies only the coordinates into a new managed object. It calls createObject, so it must run
     * inside a Realm write transaction.
     */
    @NonNull
    public static AnimePoint createClonePoint(Realm realm, AnimePoint animePoint) {
        AnimePoint ret = realm.createObject(AnimePoint.class);
        ret.setX(animePoint.getX());
        ret.setY(animePoint.getY());
        return ret;
    }
}
