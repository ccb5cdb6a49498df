package net.lanretra.animemaker

import io.realm.kotlin.Realm
import java.io.File
import java.nio.file.Files
import net.lanretra.animemaker.service.RealmManager
import org.junit.Assume.assumeTrue

/**
 * Opens the app's store as the launcher does, in a new folder. Realm Kotlin's JVM native library
 * exists for Linux x86-64 only: where it does not load, the test that needs the store is skipped
 * (the one assumption of the suite).
 */
object RealmTestSupport {

    private var opened: Realm? = null

    fun openRealm(): Realm {
        // A new temporary folder on each open, so no test sees another test's store.
        RealmManager.directory = Files.createTempDirectory("realm").toFile()
        try {
            RealmManager.setupRealm()
        } catch (e: Throwable) {
            // Only a native load failure, found anywhere in the cause chain, skips the test; any
            // other failure is thrown again.
            assumeTrue("Realm Kotlin's native library does not load here: $e", !isNativeLoadFailure(e))
            throw e
        }
        // Kept so that close can close it.
        return RealmManager.realm.also { opened = it }
    }

    private fun isNativeLoadFailure(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any {
            it is UnsatisfiedLinkError || it is ExceptionInInitializerError || it is NoClassDefFoundError
        }

    /**
     * Closes and deletes the store a test opened, if it opened one.
     */
    fun close() {
        // Returns early when nothing was opened, so no folder is deleted.
        opened?.close() ?: return
        opened = null
        // Deletes the folder holding the data file, which is the temporary folder made in
        // openRealm.
        File(RealmManager.getDataPath()).parentFile?.deleteRecursively()
    }
}
