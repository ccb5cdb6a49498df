/*
 * Converts between Realm timestamps and LocalDateTime in the device's current time zone, keeping
 * nanoseconds. If that zone changes, the same stored instant reads back as a different local time.
 */
package net.lanretra.animemaker.model

import io.realm.kotlin.types.RealmInstant
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The instant in the device's time zone.
 */
fun RealmInstant.toLocalDataTime(): LocalDateTime =
    LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds, nanosecondsOfSecond.toLong()), ZoneId.systemDefault())

fun LocalDateTime.toRealmInstant(): RealmInstant {
    val instant = atZone(ZoneId.systemDefault()).toInstant()
    return RealmInstant.from(instant.epochSecond, instant.nano)
}
