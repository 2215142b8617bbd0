/*
 * Robolectric tests of how MainActivity's WebView client, download listener, back handling and
 * JavaScript image bridge respond to URLs and image data. The field initializers launch a fully
 * started activity for each test instance, so every test begins from a fresh activity. demarree
 * consumes the next started intent, so each assertion sees only what the previous call opened.
 * Links and downloads under the local start-page prefix are expected to be rewritten onto the
 * public site host. Foreign URLs are expected to open unchanged.
 */
package com.dorrovo.ayneha.app

import android.content.ContentUris
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiensEtImagesTest {

    private val activite = lancer()
    private val webView = activite.findViewById<WebView>(R.id.webView)
    /**
     * This is the prefix shared by local pages: the start page URL without index.html, so local +
     * "page.html" names a sibling page.
     */
    private val local = PAGE_DE_DEPART.removeSuffix("index.html")

    /** Action et adresse de l'activité démarrée depuis le dernier appel. */
    private fun demarree() = shadowOf(activite).nextStartedActivity?.let { it.action to it.dataString }

    @Test
    fun `les liens restent dans le site ou s'ouvrent dehors`() {
        val client = shadowOf(webView).webViewClient
        // A sibling HTML page is not overridden (false), so the WebView loads it itself and no
        // other app is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, requete(local + "page.html")))
        assertNull(demarree())
        // Each case must return true and hand off to another app. A PDF with an uppercase
        // extension and a file under assets/telechargements are moved from the local prefix onto
        // the public site. A mailto link goes out as SENDTO, and a foreign https link opens
        // unchanged as VIEW.
        for ((lien, action, adresse) in listOf(
            Triple(local + "docs/Guide.PDF", Intent.ACTION_VIEW, "https://site.example/docs/Guide.PDF"),
            Triple(local + "assets/telechargements/police", Intent.ACTION_VIEW, "https://site.example/assets/telechargements/police"),
            Triple("mailto:contact@ayneha.example", Intent.ACTION_SENDTO, "mailto:contact@ayneha.example"),
            Triple("https://ailleurs.example/page", Intent.ACTION_VIEW, "https://ailleurs.example/page"))) {
            assertTrue(lien, client.shouldOverrideUrlLoading(webView, requete(lien)))
            assertEquals(action to adresse, demarree())
        }
    }

    @Test
    fun `sans application de courrier, mailto s'ouvre en VIEW`() {
        // With checkActivities(true), starting an intent that nothing resolves fails. SENDTO
        // therefore has no handler here, while the VIEW mailto intent registered below does, and
        // the client is expected to fall back to VIEW.
        shadowOf(activite.application).checkActivities(true)
        val vue = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@ayneha.example"))
        shadowOf(activite.packageManager).addResolveInfoForIntent(vue, ResolveInfo())
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, requete(vue.dataString!!))
        assertEquals(Intent.ACTION_VIEW to vue.dataString, demarree())
    }

    @Test
    fun `les telechargements ignorent blob et data et ouvrent les autres`() {
        val ecouteur = shadowOf(webView).downloadListener
        // blob: and data: URLs must start nothing. The listener skips them instead of handing them
        // to another app.
        for (adresse in listOf("blob:https://appassets.androidplatform.net/1", "data:text/plain,a")) {
            ecouteur.onDownloadStart(adresse, "", "", "", 0)
            assertNull(demarree())
        }
        // A download under the local prefix is rewritten to the public site in the same way as
        // links. A foreign download opens as is.
        ecouteur.onDownloadStart(local + "assets/a.zip", "", "", "", 0)
        assertEquals(Intent.ACTION_VIEW to "https://site.example/assets/a.zip", demarree())
        ecouteur.onDownloadStart("https://ailleurs.example/b.zip", "", "", "", 0)
        assertEquals(Intent.ACTION_VIEW to "https://ailleurs.example/b.zip", demarree())
    }

    @Test
    fun `retour recule dans l'historique, sinon ferme l'activite`() {
        // There are two history entries, so the first back press calls goBack once and keeps the
        // activity. After that there is nothing left to go back to, so the second press finishes
        // the activity.
        shadowOf(webView).pushEntryToHistory(PAGE_DE_DEPART)
        shadowOf(webView).pushEntryToHistory(local + "page.html")
        activite.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activite.isFinishing)
        activite.onBackPressedDispatcher.onBackPressed()
        assertTrue(activite.isFinishing)
    }

    /**
     * The bridge is looked up under the name MainActivity gives it for page JavaScript. The cast
     * fails if a different object is registered under that name.
     */
    private val pont = shadowOf(webView).getJavascriptInterface("AynehaApp") as MainActivity.PontImages
    /**
     * This is an image/png data URL; octets is its decoded base64 payload. Every save or share
     * must write exactly these bytes.
     */
    private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    private val octets = android.util.Base64.decode(png.substringAfter(','), 0)

    @Test
    fun `enregistrerImage range le PNG dans Pictures AYNEHA`() {
        // The gallery path has to be available here, otherwise the MediaStore insert checked below
        // would not happen.
        assertTrue(pont.enregistreDansGalerie())
        val resolveur = shadowOf(activite.contentResolver)
        val ecrit = ByteArrayOutputStream()
        // This captures the bytes written to the images row with id 1, which is the row the single
        // insert below is expected to produce.
        resolveur.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), ecrit)

        // The name is sanitized: the space and the slash each become an underscore and .png is
        // appended, so "a b/c" is stored as a_b_c.png.
        assertTrue(pont.enregistrerImage(png, "a b/c"))
        val valeurs = resolveur.insertStatements.single().contentValues
        assertEquals("a_b_c.png", valeurs.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", valeurs.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/AYNEHA", valeurs.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertArrayEquals(octets, ecrit.toByteArray())
    }

    @Test
    fun `partagerImage passe le PNG par le FileProvider, et refuse ce qui n'est pas un PNG`() {
        // After two shares, the cache folder holds only the latest file, so each share leaves no
        // earlier file behind. An empty text is also accepted.
        assertTrue(pont.partagerImage(png, "ancienne", ""))
        assertTrue(pont.partagerImage(png, "a b/c", "Regardez"))
        val dossier = File(activite.cacheDir, "partage")
        assertEquals(listOf("a_b_c.png"), dossier.list()!!.toList())

        // The share is wrapped in a chooser. Its inner SEND intent carries the text and a content
        // URI under the FileProvider authority, and reading that URI returns the original PNG
        // bytes.
        val choix = shadowOf(activite).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        val envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envoi.action)
        assertEquals("Regardez", envoi.getStringExtra(Intent.EXTRA_TEXT))
        val uri = envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dorrovo.ayneha.app.fichiers", uri.authority)
        activite.contentResolver.openInputStream(uri)!!.use { assertArrayEquals(octets, it.readBytes()) }

        // A JPEG data URL and a PNG-typed URL whose payload is not valid PNG data are both
        // refused, by sharing and by saving alike.
        for (mauvaise in listOf("data:image/jpeg;base64,/9j/4AAQ", "data:image/png;base64,A")) {
            assertFalse(pont.partagerImage(mauvaise, "x", ""))
            assertFalse(pont.enregistrerImage(mauvaise, "x"))
        }
    }
}
