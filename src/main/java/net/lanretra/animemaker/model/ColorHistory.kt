// Realm's object helpers are internal to the library; this class calls them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package net.lanretra.animemaker.model

import io.realm.kotlin.internal.RealmObjectCompanion
import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectInternal
import io.realm.kotlin.internal.RealmObjectReference
import io.realm.kotlin.internal.interop.ClassInfo
import io.realm.kotlin.internal.interop.CollectionType
import io.realm.kotlin.internal.interop.PropertyInfo
import io.realm.kotlin.internal.interop.PropertyType
import io.realm.kotlin.internal.schema.RealmClassImpl
import io.realm.kotlin.internal.schema.createPropertyInfo
import io.realm.kotlin.schema.RealmClassKind
import io.realm.kotlin.types.BaseRealmObject
import io.realm.kotlin.types.RealmInstant
import io.realm.kotlin.types.RealmObject
import java.time.LocalDateTime

/**
 * Realm-persisted record of one chosen color and when it was chosen; each property reads and
 * writes through the Realm store once the object is managed, and through its own backing field
 * before that.
 */
@Suppress("KDocMissingDocumentation")
class ColorHistory : RealmObject, RealmObjectInternal, io.realm.RealmModel {

    public companion object : RealmObjectCompanion {
        override val io_realm_kotlin_className: String
            get() = "ColorHistory"
        /**
         * Only "color" and "_selectedAt" are listed here, so selectedAt is not a stored column and
         * exists only as a conversion over _selectedAt.
         */
        override val io_realm_kotlin_fields: Map<String, Pair<kotlin.reflect.KClass<*>, kotlin.reflect.KProperty1<BaseRealmObject, Any?>>>
            get() = mapOf(
                "color" to Pair(Int::class, ColorHistory::color as kotlin.reflect.KProperty1<BaseRealmObject, Any?>),
                "_selectedAt" to Pair(RealmInstant::class, ColorHistory::_selectedAt as kotlin.reflect.KProperty1<BaseRealmObject, Any?>),
            )

        override val io_realm_kotlin_class: kotlin.reflect.KClass<ColorHistory>
            get() = ColorHistory::class
        override val io_realm_kotlin_classKind: RealmClassKind
            get() = RealmClassKind.STANDARD

        /**
         * Realm calls this to create empty instances, which start unmanaged with color -1 and no
         * timestamp until it attaches a reference.
         */
        override fun `io_realm_kotlin_newInstance`(): BaseRealmObject {
            return ColorHistory()
        }

        /**
         * With no primary key, two records with the same color and time are kept as separate
         * objects rather than merged.
         */
        override val io_realm_kotlin_primaryKey: kotlin.reflect.KMutableProperty1<*, *>?
            get() = null

        /**
         * The two property entries must match the names and types used by the accessors below,
         * since the getters and setters look columns up by these same strings.
         */
        override fun `io_realm_kotlin_schema`(): RealmClassImpl {
            val result: ClassInfo = ClassInfo.create("ColorHistory", null, 2L, false, false)
            val properties: List<PropertyInfo> = listOf(
                createPropertyInfo(
                    "color",
                    "",
                    PropertyType.RLM_PROPERTY_TYPE_INT,
                    CollectionType.RLM_COLLECTION_TYPE_NONE,
                    null,
                    "",
                    false,
                    false,
                    false,
                    false
                ),
                createPropertyInfo(
                    "_selectedAt",
                    "",
                    PropertyType.RLM_PROPERTY_TYPE_TIMESTAMP,
                    CollectionType.RLM_COLLECTION_TYPE_NONE,
                    null,
                    "",
                    true,
                    false,
                    false,
                    false
                ),
            )
            return RealmClassImpl(result, properties)
        }

    }

    /**
     * Null while the object is unmanaged; once Realm sets it, every accessor stops touching its
     * backing field and goes to the stored row instead.
     */
    override var `io_realm_kotlin_objectReference`: RealmObjectReference<out BaseRealmObject>? = null

    public var `color`: Int = -1
        get() {
            return io_realm_kotlin_objectReference?.let {
                // The column is stored as a 64-bit integer and narrowed here, so a stored value
                // outside Int range would come back truncated; the non-null assertion throws if
                // the store returns null.
                RealmObjectHelper.getLong(it, "color")!!.toInt()
            } ?: run {
                field
            }
        }
        set(value) {
            io_realm_kotlin_objectReference?.let {
                // Widened to Long because the column is an integer column; for example -1 is
                // stored as -1L.
                RealmObjectHelper.setValue(it, "color", value.toLong())
            } ?: run {
                field = value
            }
        }

    /**
     * Kept internal so callers use selectedAt, which deals in LocalDateTime instead of
     * RealmInstant.
     */
    internal var `_selectedAt`: RealmInstant? = null
        get() {
            io_realm_kotlin_objectReference?.let {
                // Returns straight from the getter when managed, so the backing field is read only
                // while unmanaged.
                return RealmObjectHelper.getInstant(it, "_selectedAt")
            }
            return field
        }
        set(value) {
            io_realm_kotlin_objectReference?.let {
                RealmObjectHelper.setValue(it, "_selectedAt", value)
            } ?: run {
                field = value
            }
        }

    /**
     * Converts on every access rather than caching; a null on either side stays null because of
     * the safe calls.
     */
    public var `selectedAt`: LocalDateTime?
        get() = _selectedAt?.toLocalDataTime()
        set(value) {
            _selectedAt = value?.toRealmInstant()
        }

    /**
     * toString, hashCode and equals all go through the same helper so that equality and hashing
     * stay consistent with each other.
     */
    override fun toString(): String {
        return RealmObjectHelper.`realmToString`(this)
    }

    override fun hashCode(): Int {
        return RealmObjectHelper.`realmHashCode`(this)
    }

    override fun equals(other: Any?): Boolean {
        return RealmObjectHelper.`realmEquals`(this, other)
    }

}
