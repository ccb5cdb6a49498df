package net.lanretra.animemaker.model

import io.realm.Realm

/**
 * Looks up the owning file by fileId on the default Realm. Returns null if no file has that id.
 */
fun AnimeFrame.getFile(): AnimeFile? {
    return Realm.getDefaultInstance().where(AnimeFile::class.java).equalTo("id", this.fileId).findFirst()
}
