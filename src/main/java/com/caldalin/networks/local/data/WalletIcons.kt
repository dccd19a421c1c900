/*
 * Keeps wallet logos as PNG files and hands out file URIs for them, with each lookup remembered in
 * memory. save writes the bytes and refreshes the memory entry, move renames the file and its
 * entry, and uriFor checks the entry before it touches the disk. All three go from a name to a
 * file through sanitize, so names that sanitize alike share one logo.
 */
package com.caldalin.networks.local.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * On-disk cache of wallet logos, keyed by wallet name under
 * filesDir/wallet-icons, stored as `<sanitized-name>.png`.
 *
 * The file URI carries the mtime, so it changes whenever a logo is re-saved.
 */
class WalletIcons(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "wallet-icons")
        .apply { mkdirs() }
    /**
     * Maps each sanitized name to a URI. An empty string marks a known miss, so later misses skip
     * the disk check.
     */
    private val cache = ConcurrentHashMap<String, String>()

    /** file URI of a wallet's cached logo, or null if there is none. */
    fun uriFor(name: String): String? {
        val key = sanitize(name)
        // A cached miss stays null until save or move writes this key again.
        cache[key]?.let { return it.ifEmpty { null } }
        val file = fileFor(name)
        // A zero-length file counts as no logo.
        if (!file.isFile || file.length() == 0L) {
            cache[key] = ""
            return null
        }
        return fileUri(file).also { cache[key] = it }
    }

    /** rename cache entry; no-op when the name didn't actually change. */
    fun move(oldName: String, newName: String) {
        // Names that sanitize alike point to the same file, so there is nothing to move.
        if (sanitize(oldName) == sanitize(newName)) return
        val old = fileFor(oldName)
        if (!old.isFile) return
        val newFile = fileFor(newName)
        old.copyTo(newFile, overwrite = true)
        old.delete()
        cache.remove(sanitize(oldName))
        cache[sanitize(newName)] = fileUri(newFile)
    }

    /** persist logo bytes for the wallet, writing through a temp file. */
    fun save(name: String, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val file = fileFor(name)
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use { it.write(bytes) }
        // If the rename fails, the temp file is copied over the target and then deleted.
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
        cache[sanitize(name)] = fileUri(file)
    }

    private fun fileFor(name: String) = File(dir, "${sanitize(name)}.png")
    private fun fileUri(file: File) = "${file.toURI()}?t=${file.lastModified()}"

    /**
     * For example, " a/b? " is trimmed to "a/b?", becomes "a_b_", then "a_b". "///" ends up empty
     * and falls back to "wallet".
     */
    private fun sanitize(name: String) = name.trim().replace(UNSAFE, "_").trim('_').ifBlank { "wallet" }.take(80)

    companion object {
        private val UNSAFE = Regex("[\\\\/:*?\"<>|\\x00-\\x1F]")
    }
}
