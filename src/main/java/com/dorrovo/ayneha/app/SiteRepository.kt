package com.dorrovo.ayneha.app

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Gère l’hébergement du site web local de l’app.
 *
 * - Bootstrap : au 1er lancement, copie les assets embarqués (assets/site/) vers un dossier
 *   privé filesDir/site/.
 * - Mise à jour : l’app va chercher une nouvelle version des fichiers sur le site hébergé via
 *   manifest.json et l’applique sans nouvelle installation d’APK. S’il n’y a pas de réseau,
 *   la mise à jour échoue et la version locale reste en place.
 *
 * manifest.json (publié à la racine du site) :
 * {"version":"…","files":["index.html",...]}
 */
object SiteRepository {

    /** Adresse de base du site hébergé (racine de déploiement). */
    var REMOTE_BASE_URL = "https://site.example/"
    private const val MANIFEST_NAME = "manifest.json"
    private const val VERSION_FILE = "version.txt"
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 12_000

    /** Dossier privé où vivent les fichiers servis à la WebView. */
    fun localSiteDir(context: Context): File = File(context.filesDir, "site")

    sealed class UpdateResult {
        object UpToDate : UpdateResult()
        object Updated : UpdateResult()
        data class Failed(val reason: String) : UpdateResult()
    }

    /**
     * Bootstrap au 1er lancement, et au lancement suivant si une version EMBARQUÉE plus récente
     * existe (ou si la version locale est inconnue). Les fichiers de l’ancien site sont remplacés
     * en bloc par ceux des assets.
     */
    suspend fun ensureBootstrapped(context: Context) = withContext(Dispatchers.IO) {
        val dir = localSiteDir(context)
        val localVer = readVersion(File(dir, VERSION_FILE))
        val assetVer = readAssetVersion(context)
        // listFiles() returns null when the path is not a readable directory; that case counts as
        // empty and forces a copy.
        val needsCopy = !dir.exists() || (dir.listFiles()?.isEmpty() ?: true) ||
            (assetVer != null && (localVer == null || compareVersions(assetVer, localVer) > 0))
        if (needsCopy) {
            // The assets are copied to a temporary folder first, so an interrupted copy never
            // leaves the live folder half-written.
            val tmp = File(context.filesDir, "site_bootstrap_tmp")
            tmp.deleteRecursively()
            tmp.mkdirs()
            copyAssetDir(context, "site", tmp)
            swapInto(dir, tmp)
        }
    }

    /**
     * Vérifie s’il y a une version plus récente sur le site hébergé et l’applique.
     * Sans réseau → Failed, pas de crash.
     */
    suspend fun tryUpdateFromNetwork(context: Context): UpdateResult = withContext(Dispatchers.IO) {
        try {
            val manifestText = fetchText("$REMOTE_BASE_URL$MANIFEST_NAME") ?: return@withContext UpdateResult.Failed("manifest introuvable")
            val json = JSONObject(manifestText)
            val remoteVer = json.optString("version", "")
            val files = json.optJSONArray("files") ?: return@withContext UpdateResult.Failed("manifest invalide")
            val dir = localSiteDir(context)
            val localVer = readVersion(File(dir, VERSION_FILE))
            // An empty remote version never counts as up to date, so every check downloads the
            // full file list again.
            if (remoteVer.isNotEmpty() && localVer != null && compareVersions(remoteVer, localVer) <= 0) {
                return@withContext UpdateResult.UpToDate
            }
            // Télécharge dans un tmp puis bascule (jamais de site à moitié mis à jour).
            val tmp = File(context.filesDir, "site_update_tmp")
            // Leftovers from an earlier failed attempt are cleared, so files no longer in the
            // manifest are not carried over.
            tmp.deleteRecursively(); tmp.mkdirs()
            for (i in 0 until files.length()) {
                val rel = files.getString(i)
                // A null result means the entry points outside tmp, such as "../x"; the whole
                // update then fails.
                val dest = resolveInside(tmp, rel)
                val ok = dest != null && downloadFile("$REMOTE_BASE_URL$rel", dest)
                if (!ok) {
                    tmp.deleteRecursively()
                    return@withContext UpdateResult.Failed("échec sur $rel")
                }
            }
            // The version file is written last, only after every download succeeded. With no
            // remote version, a millisecond timestamp is stored instead.
            File(tmp, VERSION_FILE).writeText(remoteVer.ifEmpty { System.currentTimeMillis().toString() })
            swapInto(dir, tmp)
            UpdateResult.Updated
        } catch (e: Exception) {
            // Any failure before the swap leaves the live folder untouched.
            UpdateResult.Failed(e.message ?: "erreur inconnue")
        }
    }

    // ---------------- Helpers ----------------

    private fun readVersion(file: File): String? =
        if (file.exists()) file.readText().trim().ifEmpty { null } else null

    /** Compare deux versions morceau par morceau (séparés par « . » ou « - »), les morceaux numériques comme des nombres. */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split('.', '-'); val pb = b.split('.', '-')
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { "0" }; val y = pb.getOrElse(i) { "0" }
            val nx = x.toBigIntegerOrNull(); val ny = y.toBigIntegerOrNull()
            val c = if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
            if (c != 0) return c
        }
        return 0
    }

    /** Résout rel sous baseDir ; null si le chemin obtenu sort de baseDir. */
    private fun resolveInside(baseDir: File, rel: String): File? {
        val base = baseDir.canonicalFile
        val target = File(base, rel).canonicalFile
        // The trailing separator is required, so the base itself and sibling paths like "tmp2/x"
        // are rejected.
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }

    private fun readAssetVersion(context: Context): String? = try {
        context.assets.open("site/version.txt").bufferedReader().use { it.readText().trim() }
    } catch (e: Exception) { null }

    private fun copyAssetDir(context: Context, assetPath: String, destDir: File) {
        val names = context.assets.list(assetPath).orEmpty()
        // assets.list gives no children for a file, so a path with none is opened and copied as a
        // file.
        if (names.isEmpty()) {
            // C’est un fichier
            destDir.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                destDir.outputStream().use { output -> input.copyTo(output) }
            }
        } else {
            destDir.mkdirs()
            for (name in names) copyAssetDir(context, "$assetPath/$name", File(destDir, name))
        }
    }

    /** Bascule : live ← new (en remplaçant), newDir rendu indisponible. */
    private fun swapInto(liveDir: File, newDir: File) {
        // The live folder is moved aside first so that the rename of newDir into its place can
        // succeed.
        val old = File(liveDir.parentFile, liveDir.name + "_old")
        old.deleteRecursively()
        if (liveDir.exists()) liveDir.renameTo(old)
        // If the rename fails, the files are copied into liveDir, which may be missing at that
        // point, and newDir is removed afterwards.
        if (!newDir.renameTo(liveDir)) {
            // Fallback rare : copie puis supprime
            newDir.copyRecursively(liveDir, overwrite = true)
            newDir.deleteRecursively()
        }
        // The previous version is only deleted once the new folder is in place.
        old.deleteRecursively()
    }

    private fun fetchText(urlStr: String): String? {
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                // Caches are off so that a stale manifest never hides a newer version.
                connectTimeout = CONNECT_TIMEOUT_MS; readTimeout = READ_TIMEOUT_MS; requestMethod = "GET"; useCaches = false
            }
            conn.connect()
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); null } else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { null }
    }

    private fun downloadFile(urlStr: String, destFile: File): Boolean {
        return try {
            val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS; readTimeout = READ_TIMEOUT_MS; requestMethod = "GET"
            }
            conn.connect()
            // Any status other than 200, redirects included, counts as a failure, and nothing is
            // written to destFile.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return false }
            destFile.parentFile?.mkdirs()
            conn.inputStream.use { input -> destFile.outputStream().use { output -> input.copyTo(output) } }
            true
        } catch (e: Exception) { false }
    }
}
