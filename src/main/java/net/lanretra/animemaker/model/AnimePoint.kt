// Realm's object helpers are internal to the library; this class calls them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package net.lanretra.animemaker.model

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
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * One point of a stored line, embedded in its AnimeLine: it is deleted with the line.
 */
class AnimePoint() : EmbeddedRealmObject, RealmObjectInternal {

    /**
     * Assigns through the property setters, so on an unmanaged point the values go to the backing
     * fields.
     */
    constructor(x: Float, y: Float) : this() {
        this.x = x
        this.y = y
    }

    /**
     * Realm's description of this class. The names in fields and schema must match the strings the
     * accessors below pass to RealmObjectHelper.
     */
    companion object : RealmObjectCompanion {
        override val io_realm_kotlin_className: String
            get() = "AnimePoint"
        /**
         * Only x and y are stored.
         */
        override val io_realm_kotlin_fields: Map<String, Pair<KClass<*>, KProperty1<BaseRealmObject, Any?>>>
            get() = mapOf(
                "x" to Pair(Float::class, AnimePoint::x as KProperty1<BaseRealmObject, Any?>),
                "y" to Pair(Float::class, AnimePoint::y as KProperty1<BaseRealmObject, Any?>),
            )
        override val io_realm_kotlin_class: KClass<AnimePoint>
            get() = AnimePoint::class
        /**
         * Embedded, hence no primary key: a point exists only inside an AnimeLine's points list
         * and is not queried on its own.
         */
        override val io_realm_kotlin_classKind: RealmClassKind
            get() = RealmClassKind.EMBEDDED
        override val io_realm_kotlin_primaryKey: KMutableProperty1<*, *>?
            get() = null

        /**
         * Relies on the no-argument primary constructor.
         */
        override fun io_realm_kotlin_newInstance(): Any = AnimePoint()

        /**
         * 2L equals the two properties listed below, both single FLOAT values.
         */
        override fun io_realm_kotlin_schema(): RealmClassImpl = RealmClassImpl(
            ClassInfo.create("AnimePoint", null, 2L, true, false),
            listOf(
                createPropertyInfo("x", "", PropertyType.RLM_PROPERTY_TYPE_FLOAT, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
                createPropertyInfo("y", "", PropertyType.RLM_PROPERTY_TYPE_FLOAT, CollectionType.RLM_COLLECTION_TYPE_NONE, null, "", false, false, false, false),
            )
        )
    }

    /**
     * null until Realm manages the point. After that, reads and writes go through Realm rather
     * than the backing fields.
     */
    override var io_realm_kotlin_objectReference: RealmObjectReference<out BaseRealmObject>? = null

    /**
     * Stored as a Realm FLOAT, so unlike AnimeLine's Int fields there is no narrowing on read.
     */
    var x: Float = 0f
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getFloat(it, "x") } ?: field
        set(value) {
            // A managed write needs an open write transaction, and the backing field keeps its old
            // value.
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "x", value) } ?: run { field = value }
        }

    var y: Float = 0f
        get() = io_realm_kotlin_objectReference?.let { RealmObjectHelper.getFloat(it, "y") } ?: field
        set(value) {
            io_realm_kotlin_objectReference?.let { RealmObjectHelper.setValue(it, "y", value) } ?: run { field = value }
        }

    /**
     * toString, hashCode and equals are delegated to Realm's helpers rather than built from x and
     * y.
     */
    override fun toString(): String = RealmObjectHelper.realmToString(this)

    override fun hashCode(): Int = RealmObjectHelper.realmHashCode(this)

    override fun equals(other: Any?): Boolean = RealmObjectHelper.realmEquals(this, other)
}
