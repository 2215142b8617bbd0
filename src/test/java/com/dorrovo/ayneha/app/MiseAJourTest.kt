/*
 * Robolectric tests of the site update path. SiteRepository reads a manifest and the files it
 * lists from a remote base URL. MainActivity triggers this at startup, on pull-to-refresh and when
 * the network returns. Because the base URL is shared static state, it is pointed at a local
 * SiteHeberge before each test and restored afterwards. publier writes what the server will serve,
 * enLigne gives the active network validated internet, and site.requetes records every requested
 * path, so tests can check exactly what was or was not downloaded.
 */
package com.dorrovo.ayneha.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MiseAJourTest {

    private val contexte = RuntimeEnvironment.getApplication()
    private val distant = Files.createTempDirectory("site-heberge").toFile()
    private val site = SiteHeberge(distant)
    private val local = File(contexte.filesDir, "site")
    private val adresseParDefaut = SiteRepository.REMOTE_BASE_URL

    @Before fun viserLeRemplacant() { SiteRepository.REMOTE_BASE_URL = site.adresse }

    @After fun fermer() {
        SiteRepository.REMOTE_BASE_URL = adresseParDefaut
        site.close()
        distant.deleteRecursively()
    }

    /** Publie sur le site hébergé un manifeste et ses fichiers. */
    private fun publier(manifeste: String, vararg fichiers: Pair<String, String>) {
        File(distant, "manifest.json").writeText(manifeste)
        for ((nom, texte) in fichiers) File(distant, nom).apply { parentFile!!.mkdirs() }.writeText(texte)
    }

    /**
     * Without this call the shadow network reports no usable capabilities, and a pull shows the
     * offline toast instead of fetching anything.
     */
    private fun enLigne() {
        val cm = contexte.getSystemService(ConnectivityManager::class.java)
        val capacites = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capacites)
    }

    /** Le geste « tirer pour actualiser » : SwipeRefreshLayout appelle son écouteur. */
    private fun tirer(activite: MainActivity) {
        // mListener is the private field behind setOnRefreshListener. Calling it directly
        // reproduces the gesture's callback without any touch events, but the reflection breaks if
        // the library renames that field.
        val champ = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (champ.get(activite.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        attendreLaFin(activite)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun `tirer avec une version distante plus recente installe le site et recharge la page`() {
        val activite = lancer()
        val webView = activite.findViewById<WebView>(R.id.webView)
        webView.loadUrl("about:blank") // pour voir le rechargement de la page de départ
        // Version 2099-01-01 is newer than the bundled version, and both listed files exist on the
        // server, so the whole update is expected to succeed.
        publier("""{"version":"2099-01-01","files":["index.html","assets/style.css"]}""",
            "index.html" to "<p>nouveau</p>", "assets/style.css" to "p{}")
        enLigne()
        tirer(activite)

        // A pull that updates shows connection_restored. It writes the new version to version.txt
        // and places the nested file at the same relative path locally.
        assertEquals(activite.getString(R.string.connection_restored), toast())
        assertEquals("2099-01-01", File(local, "version.txt").readText())
        assertEquals("p{}", File(local, "assets/style.css").readText())
        assertEquals(PAGE_DE_DEPART, shadowOf(webView).lastLoadedUrl)
        assertEquals("<p>nouveau</p>", servi(activite))
    }

    @Test
    fun `tirer hors ligne ou sans manifeste previent et garde le site`() {
        val activite = lancer()
        val avant = servi(activite)
        // While offline, the pull shows offline_message and sends no request. Once online with no
        // manifest, the single 404 on /manifest.json yields update_failed, and the served page
        // stays as it was.
        tirer(activite)
        assertEquals(activite.getString(R.string.offline_message), toast())
        assertTrue(site.requetes.isEmpty())

        enLigne()
        tirer(activite)
        assertEquals(activite.getString(R.string.update_failed), toast())
        assertEquals(listOf("/manifest.json"), site.requetes)
        assertEquals(avant, servi(activite))
    }

    @Test
    fun `le retour du reseau lance une seule mise a jour`() {
        val activite = lancer()
        publier("""{"version":"2099-01-01","files":["index.html"]}""", "index.html" to "<p>nouveau</p>")
        enLigne()
        val cm = contexte.getSystemService(ConnectivityManager::class.java)
        // Exactly one network callback must be registered by the activity.
        val rappel = shadowOf(cm).networkCallbacks.single()
        // Le second appel arrive pendant la première mise à jour : il est ignoré.
        rappel.onAvailable(cm.activeNetwork!!)
        rappel.onAvailable(cm.activeNetwork!!)
        attendreLaFin(activite)

        assertEquals("2099-01-01", File(local, "version.txt").readText())
        // One manifest request and one file request show that the second onAvailable started no
        // second update.
        assertEquals(listOf("/manifest.json", "/index.html"), site.requetes)
        assertEquals(activite.getString(R.string.connection_restored), toast())
    }

    @Test
    fun `au demarrage en ligne la mise a jour se fait une fois sans toast`() {
        // Publishing and going online before launch lets the startup update fetch and install the
        // site right away. Unlike a pull or a network return, startup shows no toast.
        publier("""{"version":"2099-01-01","files":["index.html"]}""", "index.html" to "<p>nouveau</p>")
        enLigne()
        val activite = lancer()
        assertEquals(listOf("/manifest.json", "/index.html"), site.requetes)
        assertEquals("<p>nouveau</p>", servi(activite))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun `seule une version distante plus recente, numero par numero, telecharge`() = runBlocking {
        // Bootstrapping first gives the local site a version.txt to compare against.
        SiteRepository.ensureBootstrapped(contexte)
        val locale = File(local, "version.txt").readText().trim()
        // An equal version and an older version both give UpToDate after fetching only the
        // manifest. That makes two manifest requests in total and no file requests.
        for (version in listOf(locale, "2000-01-01")) {
            publier("""{"version":"$version","files":["index.html"]}""", "index.html" to "<p>nouveau</p>")
            assertEquals(SiteRepository.UpdateResult.UpToDate, SiteRepository.tryUpdateFromNetwork(contexte))
        }
        assertEquals(listOf("/manifest.json", "/manifest.json"), site.requetes)

        // Les numéros se comparent comme des nombres : 1.10 est plus récent que 1.9.
        File(local, "version.txt").writeText("1.9")
        publier("""{"version":"1.10","files":["index.html"]}""", "index.html" to "<p>nouveau</p>")
        assertEquals(SiteRepository.UpdateResult.Updated, SiteRepository.tryUpdateFromNetwork(contexte))
    }

    @Test
    fun `un manifeste sans files, un fichier absent ou un chemin sortant echouent sans toucher au site`() = runBlocking {
        SiteRepository.ensureBootstrapped(contexte)
        val avant = File(local, "index.html").readText()
        // There are three bad manifests: one with no files key, one listing a file the server
        // lacks (404), and one with a path that climbs out of the site folder. Each must return
        // Failed and leave index.html untouched, even though index.html itself downloads fine in
        // the second case.
        for (fichiers in listOf("", ""","files":["index.html","absent.css"]""", ""","files":["../x"]""")) {
            publier("""{"version":"2099-01-01"$fichiers}""", "index.html" to "<p>nouveau</p>", "x" to "hors")
            val resultat = SiteRepository.tryUpdateFromNetwork(contexte)
            assertTrue("$fichiers : $resultat", resultat is SiteRepository.UpdateResult.Failed)
            assertEquals(avant, File(local, "index.html").readText())
        }
        // The ../x path must be rejected before any request, since no requested path ends in /x.
        assertTrue(site.requetes.none { it.endsWith("/x") })
    }

    @Test
    fun `le site embarque remplace le local seulement s'il est plus recent`() = runBlocking {
        SiteRepository.ensureBootstrapped(contexte)
        val embarquee = File(local, "version.txt").readText().trim()
        // When the local version equals the bundled one or is newer, bootstrapping keeps the local
        // files, so "ancien" stays.
        for (version in listOf(embarquee, "2099-01-01")) {
            File(local, "index.html").writeText("ancien")
            File(local, "version.txt").writeText(version)
            SiteRepository.ensureBootstrapped(contexte)
            assertEquals("ancien", File(local, "index.html").readText())
        }

        // Only an older local version makes bootstrapping recopy the bundled site, replacing both
        // the files and version.txt.
        File(local, "version.txt").writeText("2000-01-01")
        SiteRepository.ensureBootstrapped(contexte)
        assertEquals(contexte.assets.open("site/index.html").reader().readText(), File(local, "index.html").readText())
        assertEquals(embarquee, File(local, "version.txt").readText().trim())
    }
}
