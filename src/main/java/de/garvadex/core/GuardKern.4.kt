package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.GeprueftesKontaktangebot
import de.garvadex.core.daten.Kontaktvorgang
import de.garvadex.core.daten.OffenerKontaktcode
import de.garvadex.core.daten.Regeln
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Kontaktcodes
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

// Contact-code members of GuardKern: issuing, listing, checking, redeeming,
// revoking and rejecting codes, and starting the matching contact operations.
// Used here, declared elsewhere in the class:
// fun self(): GuardianSelf
// private fun kontaktvorgangFortsetzen(vorgangId: String): Handlung<Unit>
// internal fun zeitpunkt(iso: String): Long
class GuardKern internal constructor(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val geheimerSchluessel: ByteArray,
    private val KONTAKTCODE_DAUER: Long,
) : AutoCloseable {
    private val offen = AtomicBoolean(true)

    fun kontaktcodeAusstellen(
        kindId: String,
        begleittextEingabe: String,
    ): Handlung<Kontaktcodes.Ausgestellt> {
        // Every public entry point returns early once the store is closed.
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val self = self()
        val child = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        if (!child.hatProfil) return Handlung.Abgelehnt("Dieses Kind hat noch kein gekoppeltes Gerät.")
        if (!Regeln.begleittextZulaessig(begleittextEingabe)) return Handlung.Abgelehnt("Der Begleittext ist zu lang.")
        val ausgestellt =
            Kontaktcodes.stelleAus(
                Kontaktcodes.neuerCode(),
                Kontaktcodes.Vorschau(
                    kindId,
                    self.identityId,
                    child.guardianDisplayName(self),
                    child.name,
                    Regeln.begleittext(begleittextEingabe),
                    System.currentTimeMillis() + KONTAKTCODE_DAUER,
                ),
                geheimerSchluessel,
            )
        // The same id is stored with the operation and used in the request path.
        val operationId = Hex.neueKennzeichnung()
        val rumpf =
            JSONObject()
                .put("kind", "CreateCode")
                .put("codeHash", ausgestellt.codeHash)
                .put("childIds", JSONArray().put(kindId))
                .put(
                    "preview",
                    JSONObject()
                        .put("ciphertext", Base64.encodeToString(ausgestellt.ciphertext, Base64.NO_WRAP))
                        .put("nonce", Base64.encodeToString(ausgestellt.nonce, Base64.NO_WRAP))
                        .put("signature", Base64.encodeToString(ausgestellt.signatur, Base64.NO_WRAP)),
                )
        val vorgang =
            Kontaktvorgang(
                operationId = operationId,
                art = "CreateCode",
                childAccountId = kindId,
                code = ausgestellt.code,
                erstelltAm = System.currentTimeMillis(),
            )
        // The issued code reaches the caller only on success. After a lost connection the
        // operation is kept with its code, but nothing is returned.
        return when (val ergebnis = kontaktvorgangBeginnen(vorgang, rumpf)) {
            is Handlung.Erledigt -> Handlung.Erledigt(ausgestellt)
            is Handlung.Abgelehnt -> Handlung.Abgelehnt(ergebnis.meldung)
            Handlung.KeineVerbindung -> Handlung.KeineVerbindung
        }
    }

    fun offeneKontaktcodes(kindId: String): Handlung<List<OffenerKontaktcode>> {
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val self = self()
        val child = ablage.kind(kindId)
        // The server list decides which codes are open. The plain code is filled in only for codes
        // this device holds locally, and is null otherwise.
        val daten = ablage.kontaktcodes(kindId).associateBy { it.codeHash }
        val antwort = api.getListe("/children/$kindId/contact-codes")
        if (antwort is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (antwort is ApiErgebnis.Abgelehnt) return Handlung.Abgelehnt(antwort.meldung)
        // The unreachable and rejected cases returned above, so only Erfolg remains here.
        val liste =
            (antwort as ApiErgebnis.Erfolg).wert.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    val creator = o.getString("creatorIdentityId")
                    val eigen = creator == self.identityId
                    val gehashter = o.getString("codeHash")
                    OffenerKontaktcode(
                        codeHash = gehashter,
                        childAccountId = o.getString("childAccountId"),
                        creatorIdentityId = creator,
                        creatorDisplayName =
                            if (eigen) {
                                // The name is empty when the child is not stored locally.
                                child?.guardianDisplayName(self).orEmpty()
                            } else {
                                // The name is empty when the creator is not among the child's
                                // guardian contacts.
                                child?.guardianContacts?.firstOrNull { it.identityId == creator }?.displayName.orEmpty()
                            },
                        createdAt = zeitpunkt(o.getString("createdAt")),
                        expiresAt = zeitpunkt(o.getString("expiresAt")),
                        code = daten[gehashter]?.code,
                        istEigener = creator == self.identityId,
                    )
                }
            }
        return Handlung.Erledigt(liste)
    }

    fun kontaktangebotPruefen(eingabe: String): Handlung<GeprueftesKontaktangebot> {
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val code = Kontaktcodes.ausInhalt(eingabe) ?: return Handlung.Abgelehnt("Das ist kein Kontaktcode.")
        val antwort = api.post("/contact-codes/check", JSONObject().put("codeHash", Kontaktcodes.hash(code)))
        if (antwort is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
        if (antwort is ApiErgebnis.Abgelehnt) {
            // A 404 means the code hash is no longer known to the server.
            return Handlung.Abgelehnt(
                if (antwort.status == 404) "Dieser Kontaktcode gilt nicht mehr." else antwort.meldung,
            )
        }
        val wert = (antwort as ApiErgebnis.Erfolg).wert
        val kindId = wert.getString("childAccountId")
        val ersteller = wert.getString("creatorIdentityId")
        val gueltigBis = zeitpunkt(wert.getString("expiresAt"))
        val vorschau =
            Kontaktcodes.liesVorschau(
                code = code,
                kindId = kindId,
                erstellerId = ersteller,
                signierschluessel = Base64.decode(wert.getString("creatorSigningPublicKey"), Base64.NO_WRAP),
                ciphertext = Base64.decode(wert.getString("previewCiphertext"), Base64.NO_WRAP),
                nonce = Base64.decode(wert.getString("previewNonce"), Base64.NO_WRAP),
                signatur = Base64.decode(wert.getString("previewSignature"), Base64.NO_WRAP),
            )
                ?: return Handlung.Abgelehnt("Diese Einladung passt nicht zum Code und wird nicht angezeigt.")
        return Handlung.Erledigt(
            GeprueftesKontaktangebot(
                code = code,
                codeHash = Kontaktcodes.hash(code),
                childAccountId = kindId,
                creatorIdentityId = ersteller,
                creatorDisplayName = vorschau.creatorDisplayName,
                childName = vorschau.childName,
                accompanyingText = vorschau.accompanyingText,
                expiresAt = gueltigBis,
                vomEigenenKonto = ablage.kind(kindId) != null,
            ),
        )
    }

    fun kontaktangebotEinloesen(
        angebot: GeprueftesKontaktangebot,
        kinderIds: List<String>,
    ): Handlung<Unit> {
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        // Duplicates are dropped, so each child is sent once and gets exactly one proposed group.
        val auswahl = kinderIds.distinct()
        if (auswahl.isEmpty()) return Handlung.Abgelehnt("Ohne ausgewähltes Kind entsteht kein Kontakt.")
        // The invited child may not be among the chosen peers, since it would become its own
        // contact.
        if (auswahl.any { it == angebot.childAccountId }) return Handlung.Abgelehnt("Das eingeladene Kind ist nicht auswählbar.")
        // Every selected child is checked before anything is stored or sent. One unknown or
        // unpaired child rejects the whole redemption.
        for (kind in auswahl) {
            val child = ablage.kind(kind) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
            if (!child.hatProfil) {
                return Handlung.Abgelehnt("Ein Kind ohne gekoppeltes Gerät bekommt keine Kontakte.")
            }
        }
        val vorschlag = JSONArray()
        // Each peer gets its own freshly generated group id.
        auswahl.forEach { peerId ->
            vorschlag.put(JSONObject().put("peerChildId", peerId).put("groupId", Hex.neueKennzeichnung()))
        }
        val vorgang =
            Kontaktvorgang(
                operationId = Hex.neueKennzeichnung(),
                art = "Redeem",
                childAccountId = angebot.childAccountId,
                code = "",
                erstelltAm = System.currentTimeMillis(),
                kontaktName = angebot.childName,
            )
        val rumpf =
            JSONObject()
                .put("kind", "Redeem")
                .put("codeHash", angebot.codeHash)
                .put("childIds", JSONArray(auswahl))
                .put("proposedGroups", vorschlag)
        return kontaktvorgangBeginnen(vorgang, rumpf)
    }

    /** Der eingeladene Erziehungsberechtigte weist das Angebot ab. */
    fun kontaktcodeAblehnen(angebot: GeprueftesKontaktangebot): Handlung<Unit> =
        kontaktvorgang("Reject", angebot.childAccountId, angebot.codeHash)

    /** Der Initiator zieht seinen offenen Code zurück und löscht ihn lokal. */
    fun kontaktcodeZurueckziehen(offenerCode: OffenerKontaktcode): Handlung<Unit> {
        val ergebnis = kontaktvorgang("Revoke", offenerCode.childAccountId, offenerCode.codeHash)
        // The local code is discarded only after the server confirmed the revocation. On a
        // rejection or a lost connection it stays in the store.
        if (ergebnis is Handlung.Erledigt) ablage.verwirfKontaktcode(offenerCode.codeHash)
        return ergebnis
    }

    private fun kontaktvorgang(
        art: String,
        kindId: String,
        codeHash: String,
    ): Handlung<Unit> {
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val vorgang =
            Kontaktvorgang(
                operationId = Hex.neueKennzeichnung(),
                art = art,
                childAccountId = kindId,
                code = "",
                erstelltAm = System.currentTimeMillis(),
            )
        val rumpf = JSONObject().put("kind", art).put("codeHash", codeHash)
        return kontaktvorgangBeginnen(vorgang, rumpf)
    }

    /** Legt den Vorgang lokal an und führt ihn bis zum ersten Ergebnis. */
    private fun kontaktvorgangBeginnen(
        vorgang: Kontaktvorgang,
        rumpf: JSONObject,
    ): Handlung<Unit> {
        // The operation is stored with status "New" before the request is sent. If the server
        // cannot be reached, it stays stored and can be resumed later. Only an explicit rejection
        // removes it again.
        ablage.setzeKontaktvorgang(vorgang.copy(payload = rumpf.toString(), status = "New"))
        return when (val ergebnis = kontaktvorgangAnfragen(vorgang.operationId, rumpf)) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> {
                ablage.verwirfKontaktvorgang(vorgang.operationId)
                Handlung.Abgelehnt(ergebnis.meldung)
            }
            is ApiErgebnis.Erfolg -> kontaktvorgangFortsetzen(vorgang.operationId)
        }
    }

    private fun kontaktvorgangAnfragen(
        operationId: String,
        rumpf: JSONObject,
    ): ApiErgebnis<JSONObject> {
        val antwort = api.put("/contact-operations/$operationId", rumpf)
        // The operation is marked as accepted only on success. The operation id is part of the
        // path, so repeating the request addresses the same operation.
        if (antwort is ApiErgebnis.Erfolg) ablage.kontaktvorgangAngenommen(operationId)
        return antwort
    }

}
