package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.EinloeseErgebnis
import de.garvadex.core.daten.EinloesePhase
import de.garvadex.core.daten.Einloesevorgang
import de.garvadex.core.daten.OffenerCode
import de.garvadex.core.daten.Regeln
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Einladungen
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.NoWhenBranchMatchedException
import org.json.JSONArray
import org.json.JSONObject

class GuardKern(
    private val api: ApiClient,
    private val postfach: Postfach,
    private val ablage: GuardAblage,
    private val guardiancodedetails: Map<String, String>,
) : AutoCloseable {
    private val offen = AtomicBoolean(false)

    /**
     * Zieht einen offenen Guardiancode zurück und merkt für die eigenen Kinder des Codes
     * einen Feed-Eintrag vor.
     */
    fun guardiancodeZurueckziehen(code: OffenerCode): Handlung<Unit> {
        val erg = api.delete("/guardian-codes/${code.codeHash}")
        if (erg is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (erg is ApiErgebnis.Abgelehnt) return Handlung.Abgelehnt(erg.meldung)
        if (erg !is ApiErgebnis.Erfolg) throw NoWhenBranchMatchedException()
        // One fresh tag is shared by all feed entries of this revocation.
        val kennzeichen = Hex.neueKennzeichnung()
        // Children not found in local storage get no feed entry.
        code.eigeneKinder.mapNotNull { ablage.kind(it) }.forEach { kind ->
            feedVormerken(kind, kennzeichen, "CodeRevoked", null, guardiancodedetails)
        }
        sendeWartendeFeedEintraege()
        return Handlung.Erledigt(Unit)
    }

    /**
     * Prüft einen Guardiancode oder eine Einladung beim Server. Eine Einladung muss zu den
     * Angaben passen, die der Server zum Code liefert.
     */
    fun einladungPruefen(eingabe: String): Handlung<GepruefteEinladung> {
        val einladung = Einladungen.lies(eingabe)
        val code = einladung?.code ?: Regeln.guardiancode(eingabe)
            ?: return Handlung.Abgelehnt("Das ist kein Guardiancode.")
        val erg = api.post("/guardian-codes/check", JSONObject().put("code", code))
        if (erg is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (erg is ApiErgebnis.Abgelehnt) {
            // A 404 means the code no longer applies, so the server's own message is replaced.
            val meldung = if (erg.status == 404) {
                "Dieser Guardiancode gilt nicht mehr."
            } else {
                erg.meldung
            }
            return Handlung.Abgelehnt(meldung)
        }
        if (erg !is ApiErgebnis.Erfolg) throw NoWhenBranchMatchedException()
        val antwort = erg.wert
        val kinderIds = antwort.getJSONArray("childAccountIds").let { feld ->
            (0 until feld.length()).map { feld.getString(it) }
        }
        val erstellerId = antwort.getString("creatorIdentityId")
        val signierSchluessel = Base64.decode(antwort.getString("creatorSigningPublicKey"), Base64.NO_WRAP)
        // Only a parsed invitation is checked against the creator, signing key and child ids. A
        // bare code skips this check.
        if (einladung != null && !Einladungen.pruefe(einladung, erstellerId, signierSchluessel, kinderIds)) {
            return Handlung.Abgelehnt("Diese Einladung passt nicht zum Code und wird nicht angenommen.")
        }
        val bekannteIds = ablage.kinder().map { it.id }.toSet()
        val bereitsBekannteKinder = kinderIds.filter { it in bekannteIds }
        val geprueft = GepruefteEinladung(
            code,
            erstellerId,
            einladung?.creatorDisplayName,
            kinderIds.map { kindId ->
                EingeladenesKind(kindId, einladung?.children?.firstOrNull { it.childAccountId == kindId }?.name ?: "")
            },
            zeitpunkt(antwort.getString("expiresAt")),
            einladung != null,
            bereitsBekannteKinder,
        )
        return Handlung.Erledigt(geprueft)
    }

    /**
     * The stored process is only exposed while the open flag is set. Otherwise this returns null,
     * even if a process is stored.
     */
    fun offeneEinloesung(): Einloesevorgang? = if (offen.get()) ablage.einloesevorgang() else null

    /**
     * Legt für einen geprüften Code einen neuen Einlösevorgang an oder setzt den laufenden
     * Vorgang zum selben Code fort.
     */
    fun einladungAnnehmen(
        geprueft: GepruefteEinladung,
        einladung: Einladung?,
    ): Handlung<Einloesevorgang> {
        val vorhanden = ablage.einloesevorgang()
        if (vorhanden != null) {
            if (vorhanden.code != geprueft.code) {
                // A different code may only replace a process that has left preparation. One still
                // in preparation blocks the new code.
                if (vorhanden.phase == EinloesePhase.Vorbereitung) {
                    return Handlung.Abgelehnt("Es läuft bereits eine andere Einlösung.")
                }
                ablage.verwirfEinloesevorgang()
            } else {
                // Accepting the same code again resumes the stored process and keeps its
                // operationId instead of creating a new one.
                return einloesungFortsetzen()
            }
        }
        ablage.setzeEinloesevorgang(
            Einloesevorgang(
                Hex.neueKennzeichnung(),
                geprueft.code,
                einladung,
                EinloesePhase.Vorbereitung,
                null,
            ),
        )
        return einloesungFortsetzen()
    }

    /**
     * Setzt eine Einlösung fort. Der Antrag wird unter derselben operationId erneut gestellt.
     */
    fun einloesungFortsetzen(): Handlung<Einloesevorgang> {
        var vorgang = ablage.einloesevorgang() ?: return Handlung.Abgelehnt("Es läuft keine Einlösung.")
        // Requests are only sent in the preparation phase. Any other phase is returned as stored,
        // with no server call.
        if (vorgang.phase != EinloesePhase.Vorbereitung) return Handlung.Erledigt(vorgang)

        val antrag = api.put(
            "/guardian-redemptions/${vorgang.operationId}",
            JSONObject().put("code", vorgang.code),
        )
        if (antrag is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (antrag is ApiErgebnis.Abgelehnt) {
            if (antrag.status == 404) {
                // After a 404 the phase becomes unclear, so later resumes return the process
                // unchanged instead of retrying.
                ablage.setzeEinloesevorgang(vorgang.copy(phase = EinloesePhase.Unklar))
                return Handlung.Abgelehnt("Dieser Guardiancode gilt nicht mehr.")
            }
            return Handlung.Abgelehnt(antrag.meldung)
        }
        if (antrag !is ApiErgebnis.Erfolg) throw NoWhenBranchMatchedException()
        var stand = antrag.wert
        // The server already reports completion, so the complete call is skipped.
        if (stand.optString("state") == "Completed") return uebernehmeEinloesung(vorgang, stand)
        abgewiesen(vorgang, stand)?.let { return it }

        val gruppen = stand.optJSONArray("groups") ?: JSONArray()
        val hashes = JSONArray()
        for (i in 0 until gruppen.length()) {
            val gruppe = gruppen.getJSONObject(i)
            val hash = if (gruppe.isNull("planHash")) null else gruppe.getString("planHash")
            // If any group still lacks a plan hash, completion is not attempted. The process stays
            // in preparation, and a later call repeats the request under the same operationId.
            if (hash == null) return Handlung.Erledigt(vorgang)
            hashes.put(
                JSONObject().put("groupId", gruppe.getString("groupId")).put("planHash", hash),
            )
        }
        val abschluss = api.post(
            "/guardian-redemptions/${vorgang.operationId}/complete",
            JSONObject().put("planHashes", hashes),
        )
        if (abschluss is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (abschluss is ApiErgebnis.Abgelehnt) {
            // 409: Vorgang unverändert zurückgeben; ein späterer Aufruf setzt ihn fort.
            if (abschluss.status == 409) return Handlung.Erledigt(vorgang)
            if (abschluss.status == 404) ablage.setzeEinloesevorgang(vorgang.copy(phase = EinloesePhase.Unklar))
            return Handlung.Abgelehnt(abschluss.meldung)
        }
        if (abschluss !is ApiErgebnis.Erfolg) throw NoWhenBranchMatchedException()
        stand = abschluss.wert
        abgewiesen(vorgang, stand)?.let { return it }
        return uebernehmeEinloesung(vorgang, stand)
    }

    private fun abgewiesen(vorgang: Einloesevorgang, stand: JSONObject): Handlung<Einloesevorgang>? {
        if (stand.optString("state") != "Rejected") return null
        // This is null both when the key is absent and when it is JSON null.
        val grund = if (stand.isNull("rejectionReason")) null else stand.optString("rejectionReason")
        ablage.setzeEinloesevorgang(
            vorgang.copy(phase = EinloesePhase.Abgewiesen, rejectionReason = grund),
        )
        // The acknowledgement's result is ignored. The rejection is already stored.
        api.post("/guardian-redemptions/${vorgang.operationId}/ack", null)
        return Handlung.Erledigt(ablage.einloesevorgang()!!)
    }

    private fun uebernehmeEinloesung(
        vorgang: Einloesevorgang,
        stand: JSONObject,
    ): Handlung<Einloesevorgang> {
        // A completed state without a result object leaves the stored process untouched.
        val ergebnisObj = stand.optJSONObject("result") ?: return Handlung.Erledigt(vorgang)
        val chats = ergebnisObj.optJSONArray("chats")
        val ergebnisText = EinloeseErgebnis(
            neueKinder = ergebnisObj.uebernehmeEinloesungListe("addedChildIds"),
            bestehendeKinder = ergebnisObj.uebernehmeEinloesungListe("existingChildIds"),
            chats = (0 until (chats?.length() ?: 0)).map { i ->
                val chat = chats!!.getJSONObject(i)
                chat.getString("childAccountId") to chat.getString("chatId")
            },
        )
        // Neue Kinder wieder aufnehmen und den Stand neu laden, bevor die Einlösung bestätigt wird.
        ablage.hebeVerlassenAuf(ergebnisText.neueKinder)
        abholen()
        kinderAktualisieren()
        gruppenAktualisieren()
        abholen()
        // Solange ein neues Kind noch nicht vollständig bekannt ist, bleibt die Einlösung offen.
        val fehlend = ergebnisText.neueKinder.any { id ->
            val kind = ablage.kind(id)
            // A new child counts as incomplete when it is not stored, its supervision group is
            // unknown to the mailbox, or its name is blank. The process then keeps its preparation
            // phase with the result attached, so the next resume repeats the request and this
            // takeover.
            kind == null || !postfach.kenntGruppe(kind.supervisionGroupId) || kind.name.isBlank()
        }
        if (fehlend) {
            ablage.setzeEinloesevorgang(vorgang.copy(ergebnis = ergebnisText))
            return Handlung.Erledigt(ablage.einloesevorgang()!!)
        }
        val abgeschlossen = vorgang.copy(phase = EinloesePhase.Abgeschlossen, ergebnis = ergebnisText)
        ablage.setzeEinloesevorgang(abgeschlossen)
        // Acknowledgement happens only after the finished state is stored. Its result is not
        // checked.
        api.post("/guardian-redemptions/${vorgang.operationId}/ack", null)
        ergebnisText.neueKinder.mapNotNull { ablage.kind(it) }.forEach { meldeEigenenKontakt(it) }
        // The operationId serves as the tag, so every entry from one redemption shares it.
        ergebnisText.neueKinder.mapNotNull { ablage.kind(it) }.forEach { kind ->
            feedVormerken(kind, vorgang.operationId, "CodeRedeemed", null, guardiancodedetails)
        }
        // Children that were already supervised get the same event, marked with alreadyGuardian
        // set to "true".
        ergebnisText.bestehendeKinder.mapNotNull { ablage.kind(it) }.forEach { kind ->
            feedVormerken(kind, vorgang.operationId, "CodeRedeemed", null, guardiancodedetails + ("alreadyGuardian" to "true"))
        }
        sendeWartendeFeedEintraege()
        return Handlung.Erledigt(abgeschlossen)
    }

    /** Verwirft den gespeicherten Einlösevorgang. */
    fun einloesungAbschliessen() {
        // This discards the stored process whatever its phase.
        ablage.verwirfEinloesevorgang()
    }

    companion object {
        private fun JSONObject.uebernehmeEinloesungListe(schluessel: String): List<String> {
            val liste = optJSONArray(schluessel)
            // A missing key yields an empty list.
            return (0 until (liste?.length() ?: 0)).map { liste!!.getString(it) }
        }
    }
}
