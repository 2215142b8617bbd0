package com.dorrovo.ayneha.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.Shadows.shadowOf

const val PAGE_DE_DEPART = "https://appassets.androidplatform.net/site/index.html"

/** Fait tourner la boucle principale jusqu'à ce que la condition soit vraie (travail en arrière-plan compris). */
fun attendre(condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < fin) { "délai dépassé" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Requête de navigation telle que la WebView la passe à son client. */
fun requete(adresse: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(adresse)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
