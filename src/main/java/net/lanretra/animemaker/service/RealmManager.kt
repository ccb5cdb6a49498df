package net.lanretra.animemaker.service

import android.content.Context
import android.util.Log

import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.RealmSchema
import java.io.File
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.AnimeFrame
import net.lanretra.animemaker.model.AnimeLine
import net.lanretra.animemaker.model.AnimePoint
import net.lanretra.animemaker.model.ColorHistory

class RealmManager {

    companion object {
        private const val SCHEMA_VERSION = 1L
        private const val DATA_FILE_NAME = "default.realm"

        /**
         * Where the store lives: a folder under the app's files dir, set by the application at
         * start.
         */
        lateinit var directory: File

        /**
         * The one store the app's screens share, open after setupRealm.
         */
        lateinit var realm: io.realm.kotlin.Realm
            private set

        fun setupRealm() {
            realm = try {
                val configuration = io.realm.kotlin.RealmConfiguration.Builder(
                    schema = setOf(AnimeFile::class, AnimeFrame::class, AnimeLine::class, AnimePoint::class, ColorHistory::class)
                )
                    .directory(directory.path)
                    .name(DATA_FILE_NAME)
                    .schemaVersion(SCHEMA_VERSION)
                    .build()
                Log.v("application", "path = ${configuration.path}")
                io.realm.kotlin.Realm.open(configuration)
            } catch (e: LinkageError) {
                // The store's native library does not load on this machine: reported like any
                // other store error.
                throw IllegalStateException("The store cannot be opened here: $e", e)
            }
        }

        /**
         * The store's data file, whether or not it could be opened.
         */
        fun getDataPath(): String = File(directory, DATA_FILE_NAME).path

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
