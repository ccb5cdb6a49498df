package net.lanretra.animemaker.service

import android.content.Context
import android.util.Log

import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.RealmSchema

class RealmManager {

    companion object {
        fun setup(context: Context) {
            Realm.init(context)
            // Raising schemaVersion requires a matching branch in MyMigration. Without it, opening
            // the Realm fails.
            val configuration = RealmConfiguration.Builder()
                    .schemaVersion(1)
                    .migration(MyMigration())
                    .build()
            Realm.setDefaultConfiguration(configuration)
            Log.v("application", "path = ${configuration.path}")
        }
    }

    class MyMigration : RealmMigration {
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            val schema: RealmSchema = realm.schema

            // Version 0 had no width, height or fileId fields, so they are added here to match
            // schemaVersion 1. The safe calls skip a class that is absent from the old schema.
            if (oldVersion == 0L) {
                schema.get("AnimeFile")?.addField("width", Int::class.java)?.addField("height", Int::class.java)
                schema.get("AnimeFrame")?.addField("fileId", String::class.java)
            }
        }
    }
}
