package de.garvadex.core.db

import android.content.ContentValues

import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.protokoll.Medienverweis

import org.json.JSONObject

/** Eigene Nachrichten von [identityId], deren Datei noch hochzuladen ist (ohne Medien-ID). */
fun Datenbank.hochzuladen(identityId: String): List<Message> = wartende(this)
    .filter { it.senderIdentityId == identityId && it.media?.mediaId?.isBlank() == true }

/** Merkt eine Datei zum Herunterladen vor; eine schon vorgemerkte mit demselben Inhalt bleibt. */
fun Datenbank.merkeDownload(media: Medienverweis) {
    ergaenze("media_download", ContentValues().apply {
        put("sha256", media.sha256); put("media", Medienverweis.json(media).toString())
    })
}

fun Datenbank.offeneDownloads(): List<Medienverweis> =
    lies("SELECT media FROM media_download ORDER BY sha256") { Medienverweis.lies(JSONObject(it.getString(0))) }
        .filterNotNull()

fun Datenbank.erledigeDownload(media: Medienverweis) {
    entferne("media_download", "sha256 = ?", media.sha256)
}

/**
 * Die Inhalte (SHA-256), auf die Nachrichten verweisen, beim Guard auch die Medienprüfungen.
 * Nur diese Dateien behält der Medienspeicher.
 */
fun Datenbank.benutzteMedien(guard: Boolean): Set<String> {
    val sql = "SELECT media FROM message WHERE media IS NOT NULL" +
        if (guard) " UNION ALL SELECT media FROM media_review" else ""
    return lies(sql) { Medienverweis.lies(JSONObject(it.getString(0)))?.sha256 }.filterNotNull().toSet()
}

/** Vergisst vorgemerkte Downloads, auf die keine Nachricht (und keine Prüfung) mehr verweist. */
fun Datenbank.vergissVerwaisteDownloads(guard: Boolean) {
    val benutzt = benutzteMedien(guard)
    offeneDownloads().filter { it.sha256 !in benutzt }.forEach { erledigeDownload(it) }
}

/** Die Datei mit diesem Inhalt ist da: Nachrichten (und beim Guard Prüfungen) zeigen sie an. */
fun Datenbank.medienVerfuegbar(sha256: String, guard: Boolean) = imBlock {
    val verfuegbar = ContentValues().apply { put("media_availability", MediaAvailability.Available.name) }
    lies("SELECT chat_id, id, media FROM message WHERE media IS NOT NULL AND media_availability = ?", MediaAvailability.Loading.name) {
        Triple(it.getString(0), it.getString(1), it.getString(2))
    }.filter { Medienverweis.lies(JSONObject(it.third))?.sha256 == sha256 }
        .forEach { aendere("message", verfuegbar, "chat_id = ? AND id = ?", it.first, it.second) }
    if (guard) {
        lies("SELECT message_id, child_id, media FROM media_review WHERE media_availability = ?", MediaAvailability.Loading.name) {
            Triple(it.getString(0), it.getString(1), it.getString(2))
        }.filter { Medienverweis.lies(JSONObject(it.third))?.sha256 == sha256 }
            .forEach { aendere("media_review", verfuegbar, "message_id = ? AND child_id = ?", it.first, it.second) }
    }
}

/**
 * Eine Datei, die auf dem Kindgerät auf den Entscheid der Erwachsenen wartet: eine eigene
 * ([ReviewDirection.Outgoing]) vor dem Senden, eine empfangene vor dem Zeigen. [angefragt]: die
 * Freigabebitte ist gesendet.
 */
data class Zurueckgehalten(
    val chatId: String,
    val messageId: String,
    val direction: ReviewDirection,
    val state: ReviewState,
    val angefragt: Boolean = false,
)

fun Datenbank.halteZurueck(h: Zurueckgehalten) = schreibe("media_hold", ContentValues().apply {
    put("chat_id", h.chatId); put("message_id", h.messageId); put("direction", h.direction.name)
    put("state", h.state.name); put("requested", if (h.angefragt) 1 else 0)
})

fun Datenbank.zurueckgehalten(chatId: String, messageId: String): Zurueckgehalten? = liesEines(
    "SELECT direction, state, requested FROM media_hold WHERE chat_id = ? AND message_id = ?", chatId, messageId,
) { Zurueckgehalten(chatId, messageId, ReviewDirection.valueOf(it.getString(0)), ReviewState.valueOf(it.getString(1)), it.getInt(2) != 0) }

/** Die empfangenen Dateien eines Chats, die (noch) nicht gezeigt werden. */
fun Datenbank.verborgeneMedien(chatId: String): Set<String> = lies(
    "SELECT message_id FROM media_hold WHERE chat_id = ? AND direction = ? AND state <> ?",
    chatId, ReviewDirection.Incoming.name, ReviewState.Approved.name,
) { it.getString(0) }.toSet()
