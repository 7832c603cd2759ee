package de.garvadex.core

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.Zurueckgehalten
import de.garvadex.core.db.halteZurueck
import de.garvadex.core.medien.Medienangaben
import de.garvadex.core.net.ApiErgebnis

/**
 * Sendet ein Bild, ein Video oder eine Sprachnachricht aus der Kind-App: die Datei wird
 * aufgenommen, die Nachricht wartet, bis die Medienarbeit sie hochgeladen hat. Prüfen die
 * Erwachsenen Medien, wartet sie außerdem auf ihre Freigabe; im Chat mit einem Erwachsenen nicht.
 */
fun medienSenden(
    sitzung: KindSitzung,
    chatId: String,
    art: MessageKind,
    quelle: Medienquelle,
    angaben: Medienangaben,
): Handlung<Message> {
    if (!sitzung.offen.get()) return Handlung.Abgelehnt("Dieses Profil ist nicht mehr offen.")
    val ziel = sitzung.zielVon(chatId) ?: return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
    sitzung.sperrgrund(ziel)?.let { return Handlung.Abgelehnt(it) }
    if (!Medienkontrolle.passt(quelle, art)) {
        return Handlung.Abgelehnt("Diese Datei passt nicht zu ihrer Quelle.")
    }
    val regeln = sitzung.rules()
    // A recording is a voice message; from the gallery only with the gallery allowed.
    val erlaubt = if (quelle == Medienquelle.Aufnahme) regeln.sendVoice == SendVoice.Record
    else regeln.sendImagesAndVideos == SendMedia.CameraAndGallery
    if (!erlaubt) return Handlung.Abgelehnt("Das erlauben deine Erwachsenen nicht.")
    if (!Medienkontrolle.passtInGrenze(angaben.datei.length())) {
        return Handlung.Abgelehnt(if (art == MessageKind.Video) "Das Video ist zu groß." else "Die Datei ist zu groß.")
    }
    val ref = sitzung.speicher.nimmAuf(
        angaben.datei, angaben.mimeType, angaben.durationMs, angaben.width, angaben.height, angaben.thumbnail,
    )
    val jetzt = System.currentTimeMillis()
    val nachricht = Message(
        Hex.neueKennzeichnung(), chatId, if (ziel is KindSitzung.Ziel.Gruppe) ChatKind.Group else ChatKind.Direct,
        sitzung.profil.identityId, SenderRole.Child, jetzt, "", MessageState.Pending, null,
        kind = art, media = ref, mediaAvailability = MediaAvailability.Available, createdAt = jetzt,
    )
    sitzung.db.imBlock {
        sitzung.ablage.setzeNachricht(nachricht)
        // The guardian of a guardian chat reads it anyway: nothing waits there.
        if (regeln.mediaControl && ziel !is KindSitzung.Ziel.Guardian) {
            sitzung.db.halteZurueck(Zurueckgehalten(chatId, nachricht.id, ReviewDirection.Outgoing, ReviewState.Waiting))
        }
    }
    sitzung.medienPlanen()
    return Handlung.Erledigt(nachricht)
}

/** Der Betreiber kennt eine Datei der Einreichung nicht (mehr); sie ist neu hochzuladen. */
internal fun medienFehlenBeimBetreiber(ergebnis: ApiErgebnis.Abgelehnt): Boolean = ergebnis.code == "MediaNotFound"
