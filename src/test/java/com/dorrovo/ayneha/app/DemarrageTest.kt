/*
 * Robolectric tests of MainActivity's startup and of its info button. Each test launches the
 * activity with lancer, which waits for the activity's coroutines to finish. The tests then read
 * state through the WebView and activity shadows. The first test ties together three things: the
 * start page URL, the copy of the bundled site in filesDir, and the client that serves that copy.
 */
package com.dorrovo.ayneha.app

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {

    @Test
    fun `le lanceur ouvre le site embarque copie dans le stockage prive`() {
        val activite = lancer()
        val webView = activite.findViewById<WebView>(R.id.webView)
        assertEquals(PAGE_DE_DEPART, shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        val local = File(activite.filesDir, "site/index.html")
        assertEquals(activite.assets.open("site/index.html").reader().readText(), local.readText())
        // Overwriting the private copy and reading the new text back through
        // shouldInterceptRequest shows that pages are served from filesDir, not reread from the
        // APK assets.
        local.writeText("<p>servi depuis filesDir</p>")
        assertEquals("<p>servi depuis filesDir</p>", servi(activite))

        val barre = activite.findViewById<ProgressBar>(R.id.progressBar)
        // Only the client's page callbacks drive the progress bar: it becomes visible when a page
        // starts and gone when it finishes.
        client.onPageStarted(webView, PAGE_DE_DEPART, null)
        assertEquals(View.VISIBLE, barre.visibility)
        client.onPageFinished(webView, PAGE_DE_DEPART)
        assertEquals(View.GONE, barre.visibility)
    }

    @Test
    fun `le bouton info ouvre la confidentialite avec version et date`() {
        val activite = lancer()
        activite.findViewById<View>(R.id.btn_info).performClick()
        val intention = shadowOf(activite).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intention.component!!.className)

        // The captured intent is replayed into a new PrivacyActivity, so the version/date view is
        // built exactly as the button's launch would build it.
        val confidentialite = Robolectric.buildActivity(PrivacyActivity::class.java, intention).setup().get()
        val texte = confidentialite.findViewById<TextView>(R.id.tv_version_date).text.toString()
        assertTrue(texte, texte.contains("2.0.0") && texte.contains(confidentialite.getString(R.string.privacy_last_update)))
    }
}
