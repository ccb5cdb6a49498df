// Realm's object helpers are internal to the library; this class calls them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package net.lanretra.animemaker.model

import android.graphics.Bitmap
import io.realm.RealmModel
import io.realm.kotlin.MutableRealm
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
import io.realm.kotlin.types.RealmInstant
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.TypedRealmObject
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.UUID
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import net.lanretra.animemaker.service.BillingManager

/**
 * Null when the anime has no frames; otherwise whatever the first frame's thumbnail gives, which
 * is also null when that frame's file cannot be found.
 */
fun AnimeFile.createThumbnailBitmap(): Bitmap? {
    return frames.firstOrNull()?.let { AnimeFrame.getThumbnailBitmap(it) }
}

/**
 * One anime: its frames in playing order, the background layer's frame, its canvas size and
 * playing speed (frames per second).
 */
class AnimeFile : RealmObject, RealmObjectInternal, RealmModel {

    companion object : RealmObjectCompanion {
        override val io_realm_kotlin_className: String
            get() = "AnimeFile"
        /**
         * Each key must match the property name used in the schema below and in the accessors'
         * helper calls, since the store finds properties by these strings.
         */
        override val io_realm_kotlin_fields: Map<String, Pair<KClass<*>, KProperty1<BaseRealmObject, Any?>>>
            get() = mapOf(
                "id" to Pair(String::class, AnimeFile::id as KProperty1<BaseRealmObject, Any?>),
                "frames" to Pair(AnimeFrame::class, AnimeFile::frames as KProperty1<BaseRealmObject, Any?>),
                "backgroundFrame" to Pair(AnimeFrame::class, AnimeFile::backgroundFrame as KProperty1<BaseRealmObject, Any?>),
                "width" to Pair(Int::class, AnimeFile::width as KProperty1<BaseRealmObject, Any?>),
                "height" to Pair(Int::class, AnimeFile::height as KProperty1<BaseRealmObject, Any?>),
                "speed" to Pair(Int::class, AnimeFile::speed as KProperty1<BaseRealmObject, Any?>),
                "isPremium" to Pair(Boolean::class, AnimeFile::isPremium as KProperty1<BaseRealmObject, Any?>),
                "_createdDate" to Pair(RealmInstant::class, AnimeFile::_createdDate as KProperty1<BaseRealmObject, Any?>),
                "_updatedDate" to Pair(RealmInstant::class, AnimeFile::_updatedDate as KProperty1<BaseRealmObject, Any?>),
            )
        override val io_realm_kotlin_class: KClass<AnimeFile>
            get() = AnimeFile::class
        override val io_realm_kotlin_classKind: RealmClassKind
            get() = RealmClassKind.STANDARD
        override val io_realm_kotlin_primaryKey: KMutableProperty1<*, *>?
            get() = null

        override fun io_realm_kotlin_newInstance(): Any = AnimeFile()

        /**
         * The count passed to ClassInfo matches the nine properties listed; the flags mark
         * backgroundFrame and both dates as nullable and index id, and no property is a primary
         * key, matching the null io_realm_kotlin_primaryKey.
         */
        override fun io_realm_kotlin_schema(): RealmClassImpl = RealmClassImpl(
            ClassInfo.create("AnimeFile", null, 9L, false, false),
            listOf(
                createPropertyInfo("id", "", PropertyType.RLM_PROPERTY_TYPE_STRING, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, true, false),
                createPropertyInfo("frames", "", PropertyType.RLM_PROPERTY_TYPE_OBJECT, CollectionType.RLM_COLLECTION_TYPE_LIST, AnimeFrame::class as KClass<TypedRealmObject>, "", false, false, false, false),
                createPropertyInfo("backgroundFrame", "", PropertyType.RLM_PROPERTY_TYPE_OBJECT, CollectionType.RLM_COLLECTION_TYPE_NONE, AnimeFrame::class as KClass<TypedRealmObject>, "", true, false, false, false),
                createPropertyInfo("width", "", PropertyType.RLM_PROPERTY_TYPE_INT, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("height", "", PropertyType.RLM_PROPERTY_TYPE_INT, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("speed", "", PropertyType.RLM_PROPERTY_TYPE_INT, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("isPremium", "", PropertyType.RLM_PROPERTY_TYPE_BOOL, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("_createdDate", "", PropertyType.RLM_PROPERTY_TYPE_TIMESTAMP, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", true, false, false, false),
                createPropertyInfo("_updatedDate", "", PropertyType.RLM_PROPERTY_TYPE_TIMESTAMP, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", true, false, false, false),
            )
        )
    }

    /**
     * Null while the object lives only in memory; once the store manages it, every accessor below
     * reads and writes the stored row instead of its backing field.
     */
    override var io_realm_kotlin_objectReference: RealmObjectReference<out BaseRealmObject>? = null

    /**
     * A new object gets a random UUID string; after it is stored, reads go to the stored id and
     * the backing field is no longer consulted.
     */
    var id: String = UUID.randomUUID().toString()
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getString(it, "id") } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "id", value) } ?: run { field = value }
        }

    /**
     * Unmanaged, this is a plain in-memory list; managed, the getter returns the store's live
     * list, so adding to it inside a write changes the stored anime.
     */
    var frames: RealmList<AnimeFrame> = realmListOf()
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getList<AnimeFrame>(it, "frames") as RealmList<AnimeFrame> } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setList(it, "frames", value) } ?: run { field = value }
        }

    var backgroundFrame: AnimeFrame? = null
        get() {
            io_realm_kotlin_objectReference?.let {
                // Returning inside let keeps a stored null as null; with the elvis form used by
                // the other accessors, a null from the store would fall through to the backing
                // field.
                return RealmObjectHelper.getObject<AnimeFrame, AnimeFrame>(it, "backgroundFrame") as AnimeFrame?
            }
            return field
        }
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setObject(it, "backgroundFrame", value) } ?: run { field = value }
        }

    /**
     * The store keeps a 64-bit integer; reads convert it with toInt, which keeps only the low 32
     * bits, and writes widen the Int back to a Long.
     */
    var width: Int = 0
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getLong(it, "width")!!.toInt() } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "width", value.toLong()) } ?: run { field = value }
        }

    var height: Int = 0
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getLong(it, "height")!!.toInt() } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "height", value.toLong()) } ?: run { field = value }
        }

    var speed: Int = 0
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getLong(it, "speed")!!.toInt() } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "speed", value.toLong()) } ?: run { field = value }
        }

    /**
     * True for an anime made by a premium user and for one whose premium trial has started.
     */
    var isPremium: Boolean = false
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getBoolean(it, "isPremium") } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "isPremium", value) } ?: run { field = value }
        }

    internal var _createdDate: RealmInstant? = null
        get() {
            io_realm_kotlin_objectReference?.let { return RealmObjectHelper.getInstant(it, "_createdDate") }
            return field
        }
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "_createdDate", value) } ?: run { field = value }
        }

    /**
     * touch sets this; until then it is null and updatedDate falls back to _createdDate.
     */
    internal var _updatedDate: RealmInstant? = null
        get() {
            io_realm_kotlin_objectReference?.let { return RealmObjectHelper.getInstant(it, "_updatedDate") }
            return field
        }
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "_updatedDate", value) } ?: run { field = value }
        }

    /**
     * Converts through a LocalDateTime in the device's default time zone in both directions; a
     * null date reads and writes as null.
     */
    var createdDate: Date?
        get() = _createdDate?.toLocalDataTime()?.let { Date.from(it.atZone(ZoneId.systemDefault()).toInstant()) }
        set(value) {
            _createdDate = value?.let { LocalDateTime.ofInstant(it.toInstant(), ZoneId.systemDefault()).toRealmInstant() }
        }

    /**
     * When the anime last changed; one never changed counts from its creation.
     */
    val updatedDate: LocalDateTime
        get() = (_updatedDate ?: _createdDate)?.toLocalDataTime() ?: LocalDateTime.MIN

    val hasSize: Boolean
        get() = width > 0 && height > 0

    val size: Size?
        get() = if (hasSize) Size(width, height) else null

    /**
     * Width to height; 2:3 until the canvas size is known.
     */
    val aspectRatio: Float
        get() = if (hasSize) width.toFloat() / height.toFloat() else 2f / 3f

    /**
     * Frames per second; a speed of zero plays as one.
     */
    val fps: Int
        get() = speed.coerceAtLeast(1)

    /**
     * For example speed 12 gives 1000 / 12 = 83.33 ms per frame, and speed 0 plays as fps 1,
     * giving 1000 ms.
     */
    val intervalMillSecFloat: Float
        get() = 1000f / fps

    /**
     * Truncates toward zero, so the 83.33 ms interval becomes 83.
     */
    val intervalMillSec: Long
        get() = intervalMillSecFloat.toLong()

    /**
     * First frame with that id, or null; the background frame is linked apart from frames, so its
     * id is not found here unless it was also added to the list.
     */
    fun getFrame(frameId: String): AnimeFrame? = frames.firstOrNull { it.id == frameId }

    /**
     * The scale at which the whole canvas fits the screen.
     */
    fun minZoomScale(screenSize: Size): Float {
        // An unknown canvas size or an empty screen gives 1, which also keeps a zero width or
        // height out of the divisor.
        if (!hasSize || screenSize.isEmpty()) return 1f
        // The smaller ratio wins so both sides fit: a 600 by 900 canvas on a 1080 by 1920 screen
        // gives min(1.8, 2.13) = 1.8.
        return minOf(screenSize.width.toFloat() / width, screenSize.height.toFloat() / height)
    }

    /**
     * Gives the anime the frames every screen expects: at least one frame, and the background
     * layer's frame.
     */
    fun createRequireFramesIfNeed(realm: MutableRealm) {
        // realm is a MutableRealm, so this runs inside a write; each step only fills what is
        // missing, so a second call changes nothing.
        if (frames.isEmpty()) {
            frames.add(AnimeFrame().also { it.fileId = id })
        }
        if (backgroundFrame == null) {
            // The background frame is not put into frames; it is copied into the store on its own
            // and linked here, so it takes no place in the frame order.
            backgroundFrame = realm.copyToRealm(AnimeFrame().also { it.fileId = id })
        }
    }

    /**
     * Puts the frame next to the one at index, if the billing rules allow one more frame.
     */
    fun insert(frame: AnimeFrame, index: Int, billingManager: BillingManager) {
        // A refused frame is dropped with no return value to tell the caller.
        if (!billingManager.canAddFrame(this)) return
        frame.fileId = id
        // The frame goes after index, clamped to the list: with 3 frames, index 1 puts it at
        // position 2, index -1 at the front and index 7 at the end.
        frames.add((index + 1).coerceIn(0, frames.size), frame)
        touch()
    }

    /**
     * Puts a copy of the frame at index, with its lines, next to it.
     */
    fun copyFrame(billingManager: BillingManager, index: Int) {
        val source = frames.getOrNull(index) ?: return
        val copy = AnimeFrame()
        // Each source line goes through Line.create and AnimeLine.from before joining the copy, in
        // the source's order.
        source.lines.forEach { copy.lines.add(AnimeLine.from(Line.create(it))) }
        // The copy's fileId is set in insert, which may still refuse it under the billing rules.
        insert(copy, index, billingManager)
    }

    fun switchFramePosition(from: Int, to: Int) {
        if (from == to || from !in frames.indices || to !in frames.indices) return
        // Removing first shifts later frames left, then the frame is put at to: frames A B C D
        // with from 0 and to 2 become B C A D.
        frames.add(to, frames.removeAt(from))
        touch()
    }

    /**
     * The anime gets the premium rules, as the reward of a watched ad.
     */
    fun startPremiumTrial() {
        // Unlike insert and reordering, this does not call touch, so the updated date stays as it
        // was.
        isPremium = true
    }

    /**
     * Marks the anime as changed now.
     */
    fun touch() {
        _updatedDate = RealmInstant.now()
    }

    /**
     * String, hash and equality come from the store's helpers rather than from the fields shown
     * here.
     */
    override fun toString(): String = RealmObjectHelper.realmToString(this)

    override fun hashCode(): Int = RealmObjectHelper.realmHashCode(this)

    override fun equals(other: Any?): Boolean = RealmObjectHelper.realmEquals(this, other)
}
