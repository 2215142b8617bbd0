package com.dorrovo.ayneha.app

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewAssetLoader
import java.io.File
import kotlinx.coroutines.launch

/**
 * Activité principale : héberge la WebView qui affiche le site AYNEHA.
 *
 * Fonctionnalités :
 *  - Chargement local (hors ligne) via WebViewAssetLoader
 *  - SwipeRefresh pour tirer et déclencher une mise à jour manuelle
 *  - Détection réseau : téléchargement automatique des nouveautés
 *  - Navigation arrière dans l'historique de la WebView
 *  - Barre de progression pendant le chargement
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar

    private var updateInProgress = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Gestionnaire des fichiers du site copiés dans le stockage interne
    private lateinit var assetLoader: WebViewAssetLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)

        // On doit construire assetLoader AVANT setupWebView car il est utilisé dans shouldInterceptRequest
        assetLoader = WebViewAssetLoader.Builder()
            .setDomain(LOCAL_DOMAIN)
            .addPathHandler("/site/", WebViewAssetLoader.InternalStoragePathHandler(this, SiteRepository.localSiteDir(this)))
            .build()

        setupWebView()
        setupSwipeRefresh()
        setupNetworkCallback()
        setupBackButton()

        // Le bouton d'information ouvre l'écran de confidentialité
        findViewById<android.widget.TextView>(R.id.btn_info).setOnClickListener {
            val intent = Intent(this, PrivacyActivity::class.java)
            startActivity(intent)
        }

        // On prépare d'abord le site local avant de le charger,
        // puis on tente une mise à jour automatique si le réseau est disponible.
        lifecycleScope.launch {
            // Must complete before loadUrl: the asset loader serves /site/ from the local
            // directory, and loading first could hit missing files.
            SiteRepository.ensureBootstrapped(this@MainActivity)
            webView.loadUrl(START_URL)

            // Only a validated network counts here; on a captive or offline connection the cached
            // site stays as loaded.
            if (isNetworkAvailable()) {
                attemptBackgroundUpdate(showToastOnSuccess = false)
            }
        }
    }

    @Suppress("DEPRECATION", "SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setSupportZoom(true)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                swipeRefresh.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                // Fichiers téléchargeables (PDF, polices, ZIP…) : on les ouvre dans une application externe, en ligne
                if (url.host == LOCAL_DOMAIN && estATelecharger(url)) {
                    ouvrirDehors(versSiteEnLigne(url))
                    return true
                }
                // Pages du site : on reste dans l'application
                if (url.host == LOCAL_DOMAIN) return false
                // mailto : ouvre l'application courrier
                if (url.scheme == "mailto") {
                    ouvrirDehors(url, Intent.ACTION_SENDTO)
                    return true
                }
                // Tous les autres liens : ouvrir dans le navigateur externe
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: android.content.ActivityNotFoundException) {}
                return true
            }
        }

        // Téléchargements : blob: / data: ignorés ;
        // les fichiers du cache local sont rediffusés depuis le site en ligne ; les autres ouverts dans le navigateur
        webView.setDownloadListener { url, _, _, _, _ ->
            val u = Uri.parse(url)
            when {
                // blob: and data: point to memory inside the page, so no external app could open
                // them.
                u.scheme == "blob" || u.scheme == "data" -> { /* rien à faire */ }
                // A local file has no meaning to other apps, so it is sent as the same path on the
                // online site.
                u.host == LOCAL_DOMAIN -> ouvrirDehors(versSiteEnLigne(u))
                else -> ouvrirDehors(u)
            }
        }

        // Pont JavaScript natif : la page s'en sert pour enregistrer ou partager des images
        webView.addJavascriptInterface(PontImages(), "AynehaApp")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                if (newProgress >= 100) progressBar.visibility = View.GONE
                else progressBar.visibility = View.VISIBLE
            }
        }
    }

    /** Vrai si l'adresse désigne un fichier à télécharger plutôt qu'une page du site. */
    private fun estATelecharger(uri: Uri): Boolean {
        val chemin = uri.path ?: return false
        // Anything under this folder counts as a download whatever its extension.
        if (chemin.startsWith(DOSSIER_TELECHARGEMENTS)) return true
        // Lowercased so ".PDF" matches ".pdf".
        val c = chemin.lowercase()
        return EXTENSIONS_A_TELECHARGER.any { c.endsWith(it) }
    }

    /** Convertit une adresse locale (…/site/assets/…) en adresse équivalente sur le site en ligne. */
    private fun versSiteEnLigne(uri: Uri): Uri {
        val chemin = uri.path ?: "/"
        return Uri.parse(SiteRepository.REMOTE_BASE_URL +
            chemin.removePrefix("/site/").removePrefix("/"))
    }

    private fun ouvrirDehors(uri: Uri, action: String = Intent.ACTION_VIEW) {
        try {
            startActivity(Intent(action, uri))
        } catch (_: android.content.ActivityNotFoundException) {
            // Aucune application pour cette action : on retente dans le navigateur
            if (action != Intent.ACTION_VIEW) {
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: android.content.ActivityNotFoundException) {}
            }
        }
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.ayneha_primary, theme))
        swipeRefresh.setOnRefreshListener {
            if (isNetworkAvailable()) {
                lifecycleScope.launch {
                    attemptBackgroundUpdate(showToastOnSuccess = true, showToastOnFailure = true)
                    // Reached only after the update finishes, so the spinner stays while
                    // downloading. If a load starts, onPageStarted sets it back on until
                    // onPageFinished.
                    swipeRefresh.isRefreshing = false
                }
            } else {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, getString(R.string.offline_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Télécharge les fichiers mis à jour du site.
     * Si le site a été modifié, force un rechargement de la WebView.
     */
    suspend fun attemptBackgroundUpdate(showToastOnSuccess: Boolean, showToastOnFailure: Boolean = false) {
        // Not a lock: every caller runs on the main thread through lifecycleScope, so the check
        // and set cannot interleave. A second call made while one is suspended returns at once and
        // does nothing, so a pull-to-refresh during the startup update shows no toast.
        if (updateInProgress) return
        updateInProgress = true
        try {
            val result = SiteRepository.tryUpdateFromNetwork(this)
            when (result) {
                is SiteRepository.UpdateResult.Updated -> {
                    webView.loadUrl(START_URL)
                    if (showToastOnSuccess) {
                        Toast.makeText(this, getString(R.string.connection_restored), Toast.LENGTH_SHORT).show()
                    }
                }
                is SiteRepository.UpdateResult.UpToDate -> { /* rien à faire */ }
                is SiteRepository.UpdateResult.Failed -> {
                    if (showToastOnFailure) {
                        Toast.makeText(this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } finally {
            // Reset in finally so a thrown or cancelled update does not leave every later refresh
            // blocked.
            updateInProgress = false
        }
    }

    /** Écoute les changements de connexion et déclenche une mise à jour dès qu'Internet revient. */
    private fun setupNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable runs on a ConnectivityManager thread, so the launch is moved to the
                // main thread where updateInProgress and the WebView are touched.
                runOnUiThread {
                    lifecycleScope.launch {
                        // This also fires when the callback is first registered on a connected
                        // device, so it can run alongside the update started in onCreate. The
                        // updateInProgress guard drops the second one.
                        attemptBackgroundUpdate(showToastOnSuccess = true)
                    }
                }
            }
        }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        networkCallback?.let { cm.registerNetworkCallback(req, it) }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // VALIDATED requires the system to have confirmed actual internet reach, not just a link.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun setupBackButton() {
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // With no history left, back closes the activity rather than leaving a blank
                    // WebView.
                    finish()
                }
            }
        })
    }

    /**
     * Ponts natifs exposés à la page pour enregistrer ou partager des images.
     * L'image arrive sous forme d'adresse « data: » encodée en base64.
     */
    inner class PontImages {
        private fun octets(dataUrl: String): ByteArray? {
            return try {
                // Only the text after the first comma is decoded; the header must start with
                // data:image/png, so other image types are refused.
                val virgule = dataUrl.indexOf(',')
                if (!dataUrl.startsWith("data:image/png") || virgule < 0) return null
                Base64.decode(dataUrl.substring(virgule + 1), Base64.DEFAULT)
            } catch (_: Exception) { null }
        }

        private fun nomPropre(nom: String) =
            nom.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60).let { if (it.endsWith(".png")) it else "$it.png" }

        /** Indique si l'image est enregistrée dans la galerie (Android 10+) plutôt que partagée. */
        @JavascriptInterface
        fun enregistreDansGalerie(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /** Enregistre l'image dans le dossier Images/AYNEHA du téléphone (avant Android 10 : la partage). */
        @JavascriptInterface
        fun enregistrerImage(dataUrl: String, nom: String): Boolean {
            val donnees = octets(dataUrl) ?: return false
            val nomFichier = nomPropre(nom)
            return try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Before Android 10 there is no RELATIVE_PATH, so sharing is used instead of
                    // saving. The result is partager's, not the gallery's.
                    partager(donnees, nomFichier, "")
                } else {
                    val valeurs = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, nomFichier)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AYNEHA")
                    }
                    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valeurs)
                        ?: return false
                    // A null stream returns false but leaves the empty entry inserted above in
                    // MediaStore.
                    contentResolver.openOutputStream(uri)?.use { it.write(donnees) } ?: return false
                    // JavascriptInterface methods run on a WebView background thread, so the toast
                    // is posted to the main thread.
                    runOnUiThread { Toast.makeText(this@MainActivity, getString(R.string.image_enregistree), Toast.LENGTH_SHORT).show() }
                    true
                }
            } catch (_: Exception) { false }
        }

        /** Ouvre le partage Android pour envoyer l'image vers une autre application (WhatsApp…). */
        @JavascriptInterface
        fun partagerImage(dataUrl: String, nom: String, texte: String): Boolean {
            val donnees = octets(dataUrl) ?: return false
            return partager(donnees, nomPropre(nom), texte)
        }

        private fun partager(donnees: ByteArray, nomFichier: String, texte: String): Boolean {
            return try {
                val dossier = File(cacheDir, "partage").apply { mkdirs() }
                // Emptied on every share so the cache holds at most the latest image. Older URIs
                // given to other apps then stop resolving.
                dossier.listFiles()?.forEach { it.delete() }
                val fichier = File(dossier, nomFichier).apply { writeBytes(donnees) }
                // The authority must match the FileProvider entry declared for this package, and
                // that entry must expose the cache "partage" folder.
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fichiers", fichier)
                val envoi = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    if (texte.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, texte)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runOnUiThread {
                    try { startActivity(Intent.createChooser(envoi, getString(R.string.partager_image))) }
                    catch (_: android.content.ActivityNotFoundException) {}
                }
                // True means the chooser was queued, not that the image was sent. Failure to find
                // a target is swallowed on the UI thread.
                true
            } catch (_: Exception) { false }
        }
    }

    override fun onDestroy() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Wrapped because unregister throws if the callback was never registered.
            networkCallback?.let { cm.unregisterNetworkCallback(it) }
        } catch (_: Exception) {}
        webView.stopLoading()
        // Destroyed before super.onDestroy to release WebView resources while the activity is
        // still valid.
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * This is the default host of WebViewAssetLoader; pages on it are treated as local site
         * pages in the link rules above.
         */
        private const val LOCAL_DOMAIN = "appassets.androidplatform.net"
        private const val START_URL = "https://$LOCAL_DOMAIN/site/index.html"

        // Dossier du site qui contient les fichiers téléchargeables
        private const val DOSSIER_TELECHARGEMENTS = "/site/assets/telechargements/"

        // Extensions de fichiers à ouvrir comme un téléchargement plutôt qu'une page dans l'application
        private val EXTENSIONS_A_TELECHARGER = listOf(
            ".pdf", ".apk", ".zip", ".ttf", ".otf", ".docx", ".aar"
        )
    }
}
