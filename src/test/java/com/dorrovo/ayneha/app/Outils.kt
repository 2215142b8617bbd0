package com.dorrovo.ayneha.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val PAGE_DE_DEPART = "https://appassets.androidplatform.net/site/index.html"

/** Fait tourner la boucle principale jusqu'à ce que la condition soit vraie (travail en arrière-plan compris). */
fun attendre(condition: () -> Boolean) {
    // There is a 10 s limit, after which check throws "délai dépassé" instead of hanging the test.
    val fin = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < fin) { "délai dépassé" }
        // idle() runs the tasks queued on the main looper. The sleep gives background threads time
        // to progress between rounds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Attend la fin de tout ce que l'activité a lancé (copie du site, mises à jour). */
fun attendreLaFin(activite: MainActivity) =
    attendre { activite.lifecycleScope.coroutineContext[Job]!!.children.none() }

/** Ouvre MainActivity comme le lanceur, puis attend la fin de son démarrage. */
fun lancer(): MainActivity {
    val contexte = RuntimeEnvironment.getApplication()
    // This is the manifest's launcher intent, so the !! fails if no launcher activity is declared.
    val lanceur = contexte.packageManager.getLaunchIntentForPackage(contexte.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, lanceur).setup().get().also { attendreLaFin(it) }
}

/** Requête de navigation telle que la WebView la passe à son client. */
fun requete(adresse: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(adresse)
    // The values are fixed: main frame, user gesture, GET, and no redirect.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Ce que le client de la WebView sert pour la page de départ. */
fun servi(activite: MainActivity): String {
    val webView = activite.findViewById<WebView>(R.id.webView)
    // The !! fails if the client returns null for the start page.
    val reponse = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, requete(PAGE_DE_DEPART))
    return reponse!!.data.reader().readText()
}
