// Stand-in for the Garvadex backend server, which can't be had: a small in-memory replacement on
// 127.0.0.1 with the endpoints the app and GuardKern call. Tests and the start command start it
// with `Server.starte()`.
package de.garvadex.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.net.ApiClient
import de.garvadex.core.protokoll.Base64Text
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Eine Ablehnung mit HTTP-Status, Fehlercode und deutscher Meldung. */
class Fehler(val status: Int, val code: String, meldung: String) : Exception(meldung)

fun nichtGefunden(meldung: String) = Fehler(404, "NotFound", meldung)
fun konflikt(code: String, meldung: String) = Fehler(409, code, meldung)
fun verboten(meldung: String, code: String = "Forbidden") = Fehler(403, code, meldung)
fun ungueltig(meldung: String) = Fehler(400, "BadRequest", meldung)

/** Eine geprüfte Anfrage: Absender (Kennung, Gerät), Pfadteile, Abfrage und Rumpf. */
class Anfrage(
    val kennung: String,
    val geraet: String,
    val teile: Map<String, String>,
    val abfrage: Map<String, String>,
    val rumpf: JSONObject,
) {
    operator fun get(name: String): String = teile.getValue(name)
}

internal class Route(
    val methode: String,
    val muster: List<String>,
    val registrierung: Boolean,
    val ausfuehren: (Anfrage) -> Any?,
)

/** Die Tabelle der Endpunkte; jede Gruppe trägt sich mit einer Erweiterungsfunktion ein. */
class Routen {
    private val liste = mutableListOf<Route>()

    /**
     * Trägt einen Endpunkt ein; `{name}` im Muster ist ein Pfadteil. Bei [registrierung] prüft der
     * Server die Signatur mit dem Schlüssel aus dem Rumpf (`signingPublicKey`).
     */
    fun route(methode: String, muster: String, registrierung: Boolean = false, ausfuehren: (Anfrage) -> Any?) {
        liste += Route(methode, muster.trim('/').split('/'), registrierung, ausfuehren)
    }

    fun get(muster: String, ausfuehren: (Anfrage) -> Any?) = route("GET", muster, ausfuehren = ausfuehren)
    fun post(muster: String, ausfuehren: (Anfrage) -> Any?) = route("POST", muster, ausfuehren = ausfuehren)
    fun put(muster: String, ausfuehren: (Anfrage) -> Any?) = route("PUT", muster, ausfuehren = ausfuehren)
    fun delete(muster: String, ausfuehren: (Anfrage) -> Any?) = route("DELETE", muster, ausfuehren = ausfuehren)

    internal fun finde(methode: String, pfad: String): Pair<Route, Map<String, String>>? {
        val teile = pfad.trim('/').split('/')
        for (r in liste) {
            if (r.methode != methode || r.muster.size != teile.size) continue
            val werte = mutableMapOf<String, String>()
            val passt = r.muster.indices.all { i ->
                val m = r.muster[i]
                if (m.startsWith("{")) { werte[m.trim('{', '}')] = URLDecoder.decode(teile[i], "UTF-8"); true } else m == teile[i]
            }
            if (passt) return r to werte
        }
        return null
    }
}

class Server private constructor(private val http: HttpServer, val bestand: Bestand) {

    val basisUrl: String get() = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    companion object {
        private const val ZEITFENSTER_MS = 5 * 60_000L

        /** Startet den Server auf 127.0.0.1, auf einem freien Port. */
        fun starte(): Server {
            val bestand = Bestand()
            val routen = Routen().apply {
                kennungen(bestand)
                postfach(bestand)
                guardiancodes(bestand)
                kontakte(bestand)
                gruppen(bestand)
                plaene(bestand)
                medien(bestand)
            }
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/") { beantworte(it, routen, bestand) }
            http.start()
            return Server(http, bestand)
        }

        private fun beantworte(ex: HttpExchange, routen: Routen, bestand: Bestand) {
            val (status, antwort) = try {
                200 to bearbeite(ex, routen, bestand)
            } catch (f: Fehler) {
                f.status to JSONObject().put("code", f.code).put("message", f.message)
            } catch (e: Exception) {
                400 to JSONObject().put("code", "BadRequest").put("message", "Die Anfrage ist fehlerhaft: ${e.message}")
            }
            val daten = (antwort ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, daten.size.toLong())
            ex.responseBody.use { it.write(daten) }
        }

        private fun bearbeite(ex: HttpExchange, routen: Routen, bestand: Bestand): Any? {
            val daten = ex.requestBody.use { it.readBytes() }
            val uri = ex.requestURI
            val pfad = uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
            val (route, teile) = routen.finde(ex.requestMethod, uri.rawPath)
                ?: throw nichtGefunden("Diesen Endpunkt gibt es nicht.")
            val rumpf = if (daten.isEmpty()) JSONObject() else JSONObject(daten.toString(Charsets.UTF_8))
            val kennung = ex.requestHeaders.getFirst(ApiClient.KOPF_KENNUNG).orEmpty()
            val geraet = ex.requestHeaders.getFirst(ApiClient.KOPF_GERAET).orEmpty()
            val zeit = ex.requestHeaders.getFirst(ApiClient.KOPF_ZEIT)?.toLongOrNull() ?: 0L
            val signatur = runCatching { Base64Text.lies(ex.requestHeaders.getFirst(ApiClient.KOPF_SIGNATUR)) }
                .getOrDefault(ByteArray(0))
            synchronized(bestand) {
                val schluessel = if (route.registrierung) {
                    Base64Text.lies(rumpf.getString("signingPublicKey")).also {
                        if (garvadexKennungAusSchluessel(it) != kennung) throw verboten("Die Kennung passt nicht zum Schlüssel.")
                    }
                } else {
                    val identitaet = bestand.identitaeten[kennung]
                    if (identitaet == null || bestand.geraete[geraet]?.identitaet != kennung) {
                        throw Fehler(401, "Unauthorized", "Diese Kennung oder dieses Gerät ist unbekannt.")
                    }
                    identitaet.schluessel
                }
                val echt = Math.abs(System.currentTimeMillis() - zeit) <= ZEITFENSTER_MS &&
                    garvadexPruefeSignatur(schluessel, ApiClient.signaturDaten(ex.requestMethod, pfad, zeit, daten), signatur)
                if (!echt) throw Fehler(401, "BadSignature", "Die Anfrage ist nicht gültig signiert.")
                val abfrage = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                return route.ausfuehren(Anfrage(kennung, geraet, teile, abfrage, rumpf))
            }
        }
    }
}

// ---------- JSON helpers shared by all endpoint groups ----------

fun zeit(ms: Long): String = Instant.ofEpochMilli(ms).toString()

fun JSONObject.textOderNull(name: String): String? = if (isNull(name)) null else getString(name)

fun JSONObject.texte(name: String): List<String> = optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

fun JSONObject.objekte(name: String): List<JSONObject> = optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

fun json(vararg paare: Pair<String, Any?>): JSONObject = JSONObject().apply { paare.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

fun liste(werte: Iterable<Any?>): JSONArray = JSONArray().apply { werte.forEach { put(it) } }
