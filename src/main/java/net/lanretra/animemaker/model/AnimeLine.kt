// Realm's object helpers are internal to the library; this class calls them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package net.lanretra.animemaker.model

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
import io.realm.kotlin.types.EmbeddedRealmObject
import io.realm.kotlin.types.RealmList
import io.realm.kotlin.types.TypedRealmObject
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * One stroke of a frame, embedded in its AnimeFrame: it is deleted with the frame. A bucket line
 * holds only its seed point; a move line holds the offset as its only point.
 */
class AnimeLine : EmbeddedRealmObject, RealmObjectInternal {

    /**
     * The tool that drew the line. It is stored by name in _penMode, so renaming a constant leaves
     * lines saved under the old name unreadable.
     */
    enum class PenMode {
        Pen,
        Eraser,
        Bucket,
        Move
    }

    /**
     * Realm reads this companion to learn the class: its name, properties, kind and schema. The
     * property names here must match the strings the accessors below pass to RealmObjectHelper.
     */
    companion object : RealmObjectCompanion {
        override val io_realm_kotlin_className: String
            get() = "AnimeLine"
        /**
         * Maps each stored property name to its Kotlin type and getter. penMode is not listed;
         * only its string form, _penMode, is persisted.
         */
        override val io_realm_kotlin_fields: Map<String, Pair<KClass<*>, KProperty1<BaseRealmObject, Any?>>>
            get() = mapOf(
                "color" to Pair(Int::class, AnimeLine::color as KProperty1<BaseRealmObject, Any?>),
                "width" to Pair(Int::class, AnimeLine::width as KProperty1<BaseRealmObject, Any?>),
                "_penMode" to Pair(String::class, AnimeLine::_penMode as KProperty1<BaseRealmObject, Any?>),
                "points" to Pair(AnimePoint::class, AnimeLine::points as KProperty1<BaseRealmObject, Any?>),
            )
        override val io_realm_kotlin_class: KClass<AnimeLine>
            get() = AnimeLine::class
        /**
         * EMBEDDED: a line lives only inside a parent object, which is why it has no primary key.
         */
        override val io_realm_kotlin_classKind: RealmClassKind
            get() = RealmClassKind.EMBEDDED
        override val io_realm_kotlin_primaryKey: KMutableProperty1<*, *>?
            get() = null

        /**
         * Relies on the no-argument constructor.
         */
        override fun io_realm_kotlin_newInstance(): Any = AnimeLine()

        /**
         * 4L equals the number of properties listed below. points is a list of AnimePoint objects;
         * the other three are single values.
         */
        override fun io_realm_kotlin_schema(): RealmClassImpl = RealmClassImpl(
            ClassInfo.create("AnimeLine", null, 4L, true, false),
            listOf(
                createPropertyInfo("color", "", PropertyType.RLM_PROPERTY_TYPE_INT, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("width", "", PropertyType.RLM_PROPERTY_TYPE_INT, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("_penMode", "", PropertyType.RLM_PROPERTY_TYPE_STRING, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("points", "", PropertyType.RLM_PROPERTY_TYPE_OBJECT, CollectionType.RLM_COLLECTION_TYPE_LIST, AnimePoint::class as KClass<TypedRealmObject>, "", false, false, false, false),
            )
        )

        /**
         * The stored copy of a drawn stroke.
         */
        fun from(line: Line): AnimeLine = AnimeLine().apply {
            // Copies field by field into a new unmanaged object. Each point becomes a new
            // AnimePoint, so later changes to the source line do not reach the copy.
            color = line.color
            width = line.width
            penMode = line.penMode
            line.points.forEach { points.add(AnimePoint(it.x, it.y)) }
        }
    }

    /**
     * null while the object is unmanaged, and then every accessor uses its backing field. Once set
     * by Realm, every read and write goes to the database instead.
     */
    override var io_realm_kotlin_objectReference: RealmObjectReference<out BaseRealmObject>? = null

    /**
     * Stored as a Realm integer (Long) and narrowed to Int on read, so an ARGB colour round-trips
     * unchanged. For example, opaque black is -16777216 as an Int, stored as -16777216L, and read
     * back as the same Int.
     */
    var color: Int = 0
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getLong(it, "color")!!.toInt() } ?: field
        set(value) {
            // On a managed object the write goes through Realm, which needs an open write
            // transaction, and the backing field is left untouched.
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "color", value.toLong()) } ?: run { field = value }
        }

    /**
     * Uses the same Long storage and Int narrowing as color.
     */
    var width: Int = 0
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getLong(it, "width")!!.toInt() } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "width", value.toLong()) } ?: run { field = value }
        }

    /**
     * Defaults to Pen, so a new line has a valid mode before one is set.
     */
    internal var _penMode: String = PenMode.Pen.name
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getString(it, "_penMode") } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "_penMode", value) } ?: run { field = value }
        }

    /**
     * Not stored itself. PenMode.valueOf throws IllegalArgumentException if the stored string
     * matches no constant.
     */
    var penMode: PenMode
        get() = PenMode.valueOf(_penMode)
        set(value) {
            _penMode = value.name
        }

    /**
     * While unmanaged this is a plain realmListOf. Once managed, each read returns Realm's list,
     * and adding to it stores a new embedded AnimePoint.
     */
    var points: RealmList<AnimePoint> = realmListOf()
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getList<AnimePoint>(it, "points") as RealmList<AnimePoint> } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setList(it, "points", value) } ?: run { field = value }
        }

    /**
     * toString, hashCode and equals are delegated to Realm's helpers rather than built from color,
     * width and points.
     */
    override fun toString(): String = RealmObjectHelper.realmToString(this)

    override fun hashCode(): Int = RealmObjectHelper.realmHashCode(this)

    override fun equals(other: Any?): Boolean = RealmObjectHelper.realmEquals(this, other)
}
