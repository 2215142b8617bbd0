// Remplaçant du site hébergé (SiteRepository.REMOTE_BASE_URL), injoignable ici : le serveur HTTP du JDK,
// sur 127.0.0.1 et un port libre, sert tels quels les fichiers d'un dossier (404 s'ils manquent).
package com.dorrovo.ayneha.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class SiteHeberge(private val dossier: File) : AutoCloseable {
    /** Chemins demandés, dans l'ordre. */
    val requetes = CopyOnWriteArrayList<String>()

    private val serveur = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { echange ->
            val chemin = echange.requestURI.path
            requetes += chemin
            val fichier = File(dossier, chemin.removePrefix("/"))
            if (fichier.isFile) {
                val octets = fichier.readBytes()
                echange.sendResponseHeaders(200, octets.size.toLong())
                echange.responseBody.use { it.write(octets) }
            } else {
                echange.sendResponseHeaders(404, -1)
            }
            echange.close()
        }
        start()
    }

    /** Adresse de base à donner à SiteRepository.REMOTE_BASE_URL. */
    val adresse = "http://127.0.0.1:${serveur.address.port}/"

    override fun close() = serveur.stop(0)
}
