// Realm's object helpers are internal to the library; this class calls them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package net.lanretra.animemaker.model

import android.graphics.Bitmap
import io.realm.Realm
import io.realm.RealmModel
import io.realm.kotlin.MutableRealm
import io.realm.kotlin.TypedRealm
import io.realm.kotlin.ext.realmListOf
import io.realm.kotlin.internal.RealmObjectCompanion
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectInternal
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.ClassInfo
import io.realm.kotlin.internal.interop.CollectionType
import io.realm.kotlin.internal.interop.PropertyType
import io.realm.kotlin.internal.schema.RealmClassImpl
import io.realm.kotlin.internal.schema.createPropertyInfo
import io.realm.kotlin.schema.RealmClassKind
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.TypedRealmObject
import java.io.File
import java.util.UUID
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import net.lanretra.animemaker.renderer.Renderer
import net.lanretra.animemaker.service.RealmManager
import net.lanretra.animemaker.util.PNGExporter

/**
 * Looks the owning file up in the default store by fileId; null when no file has that id.
 */
fun AnimeFrame.getFile(): AnimeFile? {
    return Realm.getDefaultInstance().where(AnimeFile::class.java).equalTo("id", this.fileId).findFirst()
}

/**
 * One frame of an anime: its lines, and the id of the file that holds it.
 */
class AnimeFrame : RealmObject, RealmObjectInternal, RealmModel {

    /**
     * Registers the class with the store in the same shape as AnimeFile's companion, and adds
     * helpers for legacy frames, PNG export and thumbnails.
     */
    companion object : RealmObjectCompanion {
        override val io_realm_kotlin_className: String
            get() = "AnimeFrame"
        override val io_realm_kotlin_fields: Map<String, Pair<KClass<*>, KProperty1<BaseRealmObject, Any?>>>
            get() = mapOf(
                "id" to Pair(String::class, AnimeFrame::id as KProperty1<BaseRealmObject, Any?>),
                "fileId" to Pair(String::class, AnimeFrame::fileId as KProperty1<BaseRealmObject, Any?>),
                "lines" to Pair(AnimeLine::class, AnimeFrame::lines as KProperty1<BaseRealmObject, Any?>),
            )
        override val io_realm_kotlin_class: KClass<AnimeFrame>
            get() = AnimeFrame::class
        override val io_realm_kotlin_classKind: RealmClassKind
            get() = RealmClassKind.STANDARD
        override val io_realm_kotlin_primaryKey: KMutableProperty1<*, *>?
            get() = null

        override fun io_realm_kotlin_newInstance(): Any = AnimeFrame()

        /**
         * The count passed to ClassInfo matches the three properties; fileId is the only nullable
         * one and id is indexed.
         */
        override fun io_realm_kotlin_schema(): RealmClassImpl = RealmClassImpl(
            ClassInfo.create("AnimeFrame", null, 3L, false, false),
            listOf(
                createPropertyInfo("id", "", PropertyType.RLM_PROPERTY_TYPE_STRING, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, true, false),
                createPropertyInfo("fileId", "", PropertyType.RLM_PROPERTY_TYPE_STRING, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", true, false, false, false),
                createPropertyInfo("lines", "", PropertyType.RLM_PROPERTY_TYPE_OBJECT, CollectionType.RLM_COLLECTION_TYPE_LIST, AnimeLine::class as KClass<TypedRealmObject>, "", false, false, false, false),
            )
        )

        /**
         * Gives a frame made by the legacy store a new id.
         */
        @JvmStatic
        fun init(frame: AnimeFrame) {
            // After this the frame answers to the new id only, so getFrame and neighbour lookups
            // by the old id no longer find it.
            frame.id = UUID.randomUUID().toString()
        }

        /**
         * The frame as it is uploaded: a PNG in cacheDir, or null if it cannot be drawn.
         */
        @JvmStatic
        fun exportToPNGFile(frame: AnimeFrame, cacheDir: File): File? =
            PNGExporter.export(cacheDir, Storage.findAnimeFile(RealmManager.realm, frame.fileId!!), frame)

        /**
         * Null when the frame's file cannot be found; otherwise the renderer draws this frame for
         * that file.
         */
        @JvmStatic
        fun getThumbnailBitmap(frame: AnimeFrame): Bitmap? =
            frame.getFile()?.let { Renderer.drawBitmap(it, frame, false) }
    }

    /**
     * Null until the store manages the frame; from then on each accessor goes to the stored row
     * instead of its backing field.
     */
    override var io_realm_kotlin_objectReference: RealmObjectReference<out BaseRealmObject>? = null

    var id: String = UUID.randomUUID().toString()
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getString(it, "id") } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "id", value) } ?: run { field = value }
        }

    var fileId: String? = null
        get() {
            // Returning inside let keeps a stored null fileId as null instead of falling back to
            // the backing field.
            io_realm_kotlin_objectReference?.let { return RealmObjectHelper.getString(it, "fileId") }
            return field
        }
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "fileId", value) } ?: run { field = value }
        }

    /**
     * Managed, this is the store's live list, so the add in saveAnimeLine changes the stored
     * frame.
     */
    var lines: RealmList<AnimeLine> = realmListOf()
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getList<AnimeLine>(it, "lines") as RealmList<AnimeLine> } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setList(it, "lines", value) } ?: run { field = value }
        }

    /**
     * Stores a drawn stroke as the frame's last line; the file counts as updated.
     */
    fun saveAnimeLine(realm: MutableRealm, line: Line) {
        // The new line goes at the end, so lines keep drawing order; realm being a MutableRealm
        // means this runs inside a write.
        lines.add(AnimeLine.from(line))
        // A frame with no fileId still keeps the line, but no file's updated date moves.
        fileId?.let { Storage.findAnimeFile(realm, it).touch() }
    }

    /**
     * The frame before this one; the first frame's previous is the last, so playback loops. A
     * frame outside the file's frames (the background) is its own neighbour.
     */
    fun getPrevFrame(realm: TypedRealm): AnimeFrame = neighbour(realm, -1)

    /**
     * Same wrap-around as getPrevFrame in the other direction: the last frame's next is the first.
     */
    fun getNextFrame(realm: TypedRealm): AnimeFrame = neighbour(realm, 1)

    private fun neighbour(realm: TypedRealm, step: Int): AnimeFrame {
        // With no fileId there is no list to search, so the frame is its own neighbour.
        val frames = Storage.findAnimeFile(realm, fileId ?: return this).frames
        val index = frames.indexOfFirst { it.id == id }
        if (index == -1) return this
        // Adding frames.size keeps the left side non-negative, since Kotlin's % keeps the
        // dividend's sign: with 4 frames, index 0 and step -1 give (0 - 1 + 4) % 4 = 3, and index
        // 3 with step 1 gives 0.
        return frames[(index + step + frames.size) % frames.size]
    }

    /**
     * String, hash and equality come from the store's helpers, as in AnimeFile.
     */
    override fun toString(): String = RealmObjectHelper.realmToString(this)

    override fun hashCode(): Int = RealmObjectHelper.realmHashCode(this)

    override fun equals(other: Any?): Boolean = RealmObjectHelper.realmEquals(this, other)
}
