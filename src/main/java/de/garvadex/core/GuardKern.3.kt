package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.VorbereiteteAufnahmeLokal
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Einreichung
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Einladungen
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GuardKern(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val mls: MlsSitzung,
    private val postfach: Postfach,
    private val geheimerSchluessel: ByteArray,
    private val offen: AtomicBoolean,
    private val kopplungsdetails: Map<String, String>,
    /** Zusatzfelder eines CodeCreated, das eine Guardian-Einladung erzeugt. */
    private val guardiancodedetails: Map<String, String>,
) : AutoCloseable {

    private var self: GuardianSelf? = null

    // ---------- Kopplung ----------

    @Throws(JSONException::class)
    fun kopplungscodeErzeugen(kindId: String): Handlung<Kopplungscode> =
        api.post("/children/$kindId/pairing-codes", null).let { erg ->
            when (erg) {
                is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(erg.meldung)
                is ApiErgebnis.Erfolg -> {
                    // The feed entry needs the child locally, but the code is returned either way.
                    ablage.kind(kindId)?.let {
                        feedVormerken(it, Hex.neueKennzeichnung(), "CodeCreated", null, details = kopplungsdetails)
                        sendeWartendeFeedEintraege()
                    }
                    // Der Code gilt fuenf Minuten.
                    Handlung.Erledigt(
                        Kopplungscode(
                            erg.wert.getString("code"),
                            System.currentTimeMillis() + 5 * 60_000L,
                        ),
                    )
                }
            }
        }

    /**
     * Beendet einen Kopplungscode. Dokumentiert wird nur, wenn der Code vorher noch bestand,
     * nicht eingeloest war und sich loeschen liess.
     */
    @Throws(JSONException::class)
    fun kopplungscodeBeenden(kindId: String, code: String) {
        val antwort = api.get("/pairing-codes/$code")
        // Checked before the delete, because afterwards the code can no longer be queried. No
        // connection or an error counts as not pending.
        val lag = antwort is ApiErgebnis.Erfolg && !antwort.wert.optBoolean("redeemed")
        if (api.delete("/pairing-codes/$code") is ApiErgebnis.Erfolg && lag) {
            ablage.kind(kindId)?.let {
                feedVormerken(it, Hex.neueKennzeichnung(), "CodeRevoked", null, details = kopplungsdetails)
                sendeWartendeFeedEintraege()
            }
        }
    }

    /**
     * Prueft, ob ein Kopplungscode eingeloest wurde, und nimmt das eingeloeste Geraet dann
     * in die Aufsichtsgruppe des Kindes auf.
     */
    @Throws(JSONException::class)
    fun kopplungPruefen(kindId: String, code: String): Handlung<Boolean> {
        val antwort = api.get("/pairing-codes/$code")
        when (antwort) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(
                if (antwort.status == 404) "Der Kopplungscode gilt nicht mehr." else antwort.meldung,
            )
            is ApiErgebnis.Erfolg -> Unit
        }
        val wert = antwort.wert
        // Not yet redeemed is a normal result, and the caller checks again later.
        if (!wert.optBoolean("redeemed")) return Handlung.Erledigt(false)
        val kind = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        val geraet = wert.getJSONObject("device")
        val geraeteId = geraet.getString("id")
        val keyPackage = Base64.decode(geraet.getString("keyPackage"), Base64.NO_WRAP)
        val profil = ChildProfileRef(kennungDesProfils(wert), geraeteId, System.currentTimeMillis())
        // The planId is the same for every check of the same child and device, so repeated polls
        // reuse one operation key and one stored preparation.
        val planId = "pairing:$kindId:$geraeteId"

        // A preparation stored under this planId may come from an earlier attempt. If the server
        // already took it, no second commit is built. If its state is unclear, nothing new is
        // prepared.
        return when (klaereVorbereitung(planId)) {
            Vorbereitungsausgang.Angenommen -> {
                ergaenzeProfilUndMelde(kind.id, profil)
                nimmKindInGruppenAuf(kind.id, geraeteId)
                dokumentiereKopplung(kind, planId)
                Handlung.Erledigt(true)
            }
            Vorbereitungsausgang.Unklar -> Handlung.KeineVerbindung
            Vorbereitungsausgang.Offen -> {
                // The snapshot already holds the new profile, so the joining device receives
                // itself in its initial data.
                val paket = Nutzlasten.kodiere(kindStandSnapshot(kind.copy(profiles = kind.profiles + profil)))
                val vorbereitet = try {
                    mls.aufnahmeVorbereiten(Hex.zuBytes(kind.supervisionGroupId), listOf(keyPackage), paket)
                } catch (e: Exception) {
                    return Handlung.Abgelehnt("Das Gerät ließ sich nicht aufnehmen: ${e.message}")
                }
                // aufnahmeVorbereiten hat den eigenen Epochen-Zaehler bereits hochgezaehlt.
                val vorausgesetzt = vorbereitet.epoche - 1uL
                // Stored before submitting, so that after an interruption klaereVorbereitung can
                // match the server's outcome by planId.
                ablage.setzeVorbereiteteAufnahme(
                    VorbereiteteAufnahmeLokal(planId, "pairing", kind.supervisionGroupId, vorausgesetzt, vorbereitet.zustand),
                )
                val eingereicht = postfach.einreichen(
                    gruppenId = kind.supervisionGroupId,
                    expectedEpoch = vorausgesetzt,
                    submissions = buildList {
                        // The Commit goes first. Welcomes and initial data are addressed to the
                        // new device only.
                        add(Einreichung("Commit", vorbereitet.commit))
                        vorbereitet.welcomes.forEach { add(Einreichung("Welcome", it, geraeteId)) }
                        add(Einreichung("Application", vorbereitet.initialdaten, geraeteId))
                    },
                    deviceIds = listOf(geraeteId),
                    operationKey = planId,
                )
                // With no connection the prepared state is kept and settled on the next call. A
                // rejection discards it.
                when (eingereicht) {
                    is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
                    is ApiErgebnis.Abgelehnt -> { ablage.verwirfVorbereiteteAufnahme(planId); Handlung.Abgelehnt(eingereicht.meldung) }
                    is ApiErgebnis.Erfolg -> {
                        uebernimmVorbereitung(planId)
                        ergaenzeProfilUndMelde(kind.id, profil)
                        nimmKindInGruppenAuf(kind.id, geraeteId)
                        dokumentiereKopplung(kind, planId)
                        Handlung.Erledigt(true)
                    }
                }
            }
        }
    }

    @Throws(JSONException::class)
    private fun dokumentiereKopplung(kind: Child, planId: String) {
        feedVormerken(kind, planId, "CodeRedeemed", null, details = kopplungsdetails)
        sendeWartendeFeedEintraege()
    }

    /** Klaert alle eigenen vorbereiteten Aufnahmen aus Kopplung und Gruppenaufnahme. */
    private fun klaereEigeneVorbereitungen() {
        ablage.vorbereiteteAufnahmen()
            .filter { it.operationId == "pairing" || it.operationId == "group-admission" }
            .forEach { klaereVorbereitung(it.planId) }
    }

    private enum class Vorbereitungsausgang { Offen, Angenommen, Unklar }

    /**
     * Offen means nothing is stored, or the server knows no submission under this planId, in which
     * case the local preparation is dropped. A rejection is treated like no connection and keeps
     * the local state.
     */
    private fun klaereVorbereitung(planId: String): Vorbereitungsausgang {
        if (ablage.vorbereiteteAufnahme(planId) == null) return Vorbereitungsausgang.Offen
        return when (val ergebnis = postfach.einreichungGeklaert(planId)) {
            is ApiErgebnis.Erfolg -> {
                if (ergebnis.wert != null) {
                    uebernimmVorbereitung(planId)
                    Vorbereitungsausgang.Angenommen
                } else {
                    ablage.verwirfVorbereiteteAufnahme(planId)
                    Vorbereitungsausgang.Offen
                }
            }
            is ApiErgebnis.NichtErreichbar -> Vorbereitungsausgang.Unklar
            is ApiErgebnis.Abgelehnt -> Vorbereitungsausgang.Unklar
        }
    }

    private fun uebernimmVorbereitung(planId: String) {
        val lokal = ablage.vorbereiteteAufnahme(planId) ?: return
        // The server is confirmed and the local copy dropped only after the MLS state was taken
        // over. If that fails, the preparation stays for the next clarification.
        if (runCatching { mls.aufnahmeUebernehmen(lokal.zustand) }.isSuccess) {
            postfach.einreichungBestaetigen(planId)
            ablage.verwirfVorbereiteteAufnahme(planId)
        }
    }

    private fun ergaenzeProfilUndMelde(kindId: String, profil: ChildProfileRef) {
        ablage.ergaenzeProfil(kindId, profil)
        val kind = ablage.kind(kindId) ?: return
        postfach.sende(kind.supervisionGroupId, kindStandSnapshot(kind))
    }

    @Throws(JSONException::class)
    private fun nimmKindInGruppenAuf(kindId: String, kindGeraet: String) {
        // Groups are refreshed first, so the admission is noted for every group that currently
        // lists the child as a member.
        gruppenAktualisieren()
        ablage.gruppen()
            .filter { gruppe -> gruppe.members.any { it.memberKind == GroupMemberKind.Child && it.memberId == kindId } }
            .forEach { ablage.merkeAufnahme(it.id, kindGeraet) }
        verarbeiteAusstehendeAufnahmen()
    }

    private fun kindStandSnapshot(kind: Child): Nutzlast.ChildStateSnapshot {
        val self = self()
        return Nutzlast.ChildStateSnapshot(
            kind.id,
            kind.name,
            kind.rules,
            kind.stateRevision,
            kind.aktiveGuardians.map { contact ->
                // Der eigene Eintrag traegt die aktuellen Anzeigenamen.
                if (contact.identityId == self.identityId) {
                    contact.copy(displayName = kind.guardianDisplayName(self), selfDisplayName = self.displayName)
                } else {
                    contact
                }
            },
            kind.profiles,
        )
    }

    @Throws(JSONException::class)
    private fun kennungDesProfils(antwort: JSONObject): String {
        return antwort.getJSONObject("device").getString("identityId")
    }

    // ---------- Guardian-Einladung ----------

    @Throws(MlsFehler::class, JSONException::class)
    fun guardianEinladen(kinderIds: List<String>): Handlung<Einladung> {
        val self = self()
        val ids = kinderIds.distinct()
        if (ids.isEmpty()) return Handlung.Abgelehnt("Ohne ausgewähltes Kind gibt es keine Einladung.")
        // The return leaves the whole function at the first unknown child, before any server call.
        val kinder = ids.map { id ->
            val kind = ablage.kind(id) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
            EingeladenesKind(kind.id, kind.name)
        }
        val code = Regeln.neuerGuardiancode()
        val ergebnis = api.post(
            "/guardian-codes",
            JSONObject().apply {
                put("code", code)
                put("childAccountIds", JSONArray(ids))
            },
        )
        val wert = when (ergebnis) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(ergebnis.meldung)
            is ApiErgebnis.Erfolg -> ergebnis.wert
        }
        // One event id is shared by the entries for all children of this code.
        val eventId = Hex.neueKennzeichnung()
        // Children removed since the check above get no entry.
        ids.mapNotNull { ablage.kind(it) }
            .forEach { feedVormerken(it, eventId, "CodeCreated", null, details = guardiancodedetails) }
        sendeWartendeFeedEintraege()
        val einladung = Einladungen.erzeuge(
            code,
            self.identityId,
            self.displayName,
            kinder,
            zeitpunkt(wert.getString("expiresAt")),
            geheimerSchluessel,
        )
        return Handlung.Erledigt(einladung)
    }

    /**
     * Legt fuer jedes Kind ohne Guardian-Feed-Gruppe eine an. Liefert der Server eine schon
     * vorhandene Gruppe zurueck, wird diese uebernommen.
     */
    @Throws(JSONException::class)
    fun feedGruppenNachziehen() {
        // Does nothing after closing or before the own identity is loaded.
        if (!offen.get() || self == null) return
        for (kind in ablage.kinder().filter { it.guardianFeedGroupId == null }) {
            val gruppenId = Hex.neueKennzeichnung()
            try {
                mls.gruppeAnlegen(Hex.zuBytes(gruppenId))
            } catch (e: Exception) {
                // A child whose group cannot be created is skipped and gets a fresh id on the next
                // run.
                continue
            }
            when (val ergebnis = api.put("/children/${kind.id}/guardian-feed-group", JSONObject().put("groupId", gruppenId))) {
                is ApiErgebnis.Erfolg -> {
                    // The server may answer with a group that already exists. That id is stored
                    // either way, but the view opens only when the own group was accepted.
                    val vergeben = ergebnis.wert.optString("groupId", gruppenId)
                    ablage.setzeKind(kind.copy(guardianFeedGroupId = vergeben))
                    if (vergeben == gruppenId) {
                        ablage.feed.sichtOeffnen(kind.id, gruppenId, System.currentTimeMillis())
                    }
                }
                is ApiErgebnis.Abgelehnt -> Unit
                is ApiErgebnis.NichtErreichbar -> return
            }
        }
    }
}
