package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.FeedEntry
import de.garvadex.core.daten.Feedregeln
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Kontaktvorgang
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anwendungslogik des Guardian Core: Kontaktgruppen, Trennungshinweise und Konten-Feed.
 */
@Suppress("TooManyFunctions")
class GuardKern(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val mls: MlsSitzung,
) : AutoCloseable {

    private val postfach = Postfach(api, ablage, mls)
    private var self: GuardianSelf? = null
    private val geheimerSchluessel: ByteArray = KeyStoreTresor.schluesselOderTodAufKonto()
    private val offen = AtomicBoolean(true)

    /** Kontaktgruppe für zwei Kinder anlegen und den Zustellplan an den Server senden. */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun kontaktgruppeAnlegen(job: JSONObject) {
        val gruppenId = job.optString("groupId")
        // A known group ends here, so a repeated job builds nothing and sends no second plan.
        if (postfach.kenntGruppe(gruppenId)) return // idempotent
        val kinder = job.optJSONArray("memberChildIds") ?: return
        // A contact group always joins exactly two children. Any other count skips the job.
        if (kinder.length() != 2) return
        val vorgang = ablage.kontaktvorgang(job.optString("operationId"))
        val kindA = kinder.getString(0)
        val kindB = kinder.getString(1)
        // Both names must be resolve, from the local child or the operation's peer name, or the
        // job is skipped.
        val nameA = kindname(kindA, vorgang) ?: return
        val nameB = kindname(kindB, vorgang) ?: return
        val empfaenger = job.optJSONArray("recipientDeviceIds")
            ?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
        val reservierte = (job.optJSONArray("reservedKeyPackages") ?: JSONArray())
            .let { array ->
                List(array.length()) { index ->
                    val obj = array.getJSONObject(index)
                    obj.getString("deviceId") to
                        Base64.decode(obj.getString("keyPackage"), Base64.NO_WRAP)
                }.toMap()
            }
        // Both maps must be the same size before any MLS state is touched. A device with no
        // reserved package still throws inside the try and ends in the catch.
        if (reservierte.size != empfaenger.size) return
        val gruppe = Hex.zuBytes(gruppenId)
        val zustellungen = JSONArray()
        var aktuelleEpoche = 0uL
        @Suppress("TooGenericExceptionCaught") // fehlerhafter Job → überspringen, nicht abbrechen
        try {
            mls.gruppeAnlegen(gruppe)
            val bisherige = mutableListOf<String>()
            for (geraet in empfaenger) {
                val keyPackage = reservierte[geraet] ?: error("KeyPackage fehlt")
                val aufnahme = mls.mitgliedAufnehmen(gruppe, keyPackage)
                // This is the epoch after the last addition. It is sent as expectedEpoch. With no
                // recipients it stays 0.
                aktuelleEpoche = aufnahme.epoche
                // The first device gets only a Welcome. Each later device also yields a Commit for
                // the devices added before it. Three devices give 3 Welcomes and 2 Commits, then
                // one Application.
                if (bisherige.isNotEmpty()) {
                    zustellungen.put(planItem("Commit", aufnahme.commit, bisherige))
                }
                zustellungen.put(planItem("Welcome", aufnahme.welcome, listOf(geraet)))
                bisherige += geraet
            }
            // Eine Application-Nachricht trägt Kind und Name je Mitglied.
            zustellungen.put(
                planItem(
                    "Application",
                    mls.verschluesseln(
                        gruppe,
                        Nutzlasten.kodiere(
                            Nutzlast.ContactInit(kindA, nameA, kindB, nameB),
                        ),
                    ),
                    null,
                ),
            )
        } catch (_: Exception) {
            // Aufbau der Gruppe fehlgeschlagen → kein Plan wird gesendet.
            return
        }
        // Names are stored only after the whole group and plan were built without an exception.
        ablage.setzeKontaktnamen(gruppenId, kindA, nameA, kindB, nameB)
        api.put(
            "/contact-operations/" + job.optString("operationId") +
                "/plans/" + gruppenId,
            JSONObject()
                .put("expectedEpoch", aktuelleEpoche.toLong())
                .put("expectedRevision", job.optLong("expectedRevision"))
                .put("expectedStateRevision", job.optLong("expectedStateRevision"))
                .put("items", zustellungen),
        )
    }

    /** Namensquellen eines Kinds: eigene Ablage, dann der Name aus dem Kontaktvorgang. */
    private fun kindname(kindId: String, vorgang: Kontaktvorgang?): String? =
        ablage.kind(kindId)?.name
            ?: vorgang?.peerName?.takeIf { it.isNotBlank() }

    /** Übersetzt den Vorgangs-Job in einen Feed-Eintrag. */
    @Suppress("CyclomaticComplexMethod")
    private fun feedEreignis(job: JSONObject): Nutzlast.FeedEvent? {
        val beteiligte = job.optJSONArray("memberChildIds") ?: JSONArray()
        // Without members there is no own child, so no event is produced. The first member counts
        // as the own child.
        if (beteiligte.length() <= 0) return null
        val eigenesKind = beteiligte.getString(0)
        val details = Feedregeln.ausKontaktvorgang(
            operationKind = job.optString("operationKind"),
            eigenesKindId = eigenesKind,
            eingeladenesKindId = job.takeUnless { it.isNull("invitedChildId") }?.optString("invitedChildId"),
            peerKindIds = feedEreignisListe(job, "peerChildIds"),
            bestehendeKontakte = feedEreignisListe(job, "existingPeerChildIds"),
        ) ?: return null
        val handelnde = job.optString("actorIdentityId")
        val handelnderName = guardianname(handelnde, eigenesKind)
        var anzeigedetails = details.details
        var handelnder = handelnderName
        // A Separate job with no readable separation data yields no feed event at all. When the
        // data is present, its actor name replaces the looked-up one.
        if (job.optString("operationKind") == "Separate") {
            // Bei Trennungen bestimmen die Trennungsangaben Name und Grund.
            val angaben = trennungsangaben(job) ?: return null
            handelnder = angaben.actorDisplayName
            anzeigedetails = details.details + buildMap {
                put("contactId", angaben.contactId)
                angaben.reason?.let { put("reason", it) }
            }
        }
        val gegenstand = details.subjectId
        if (gegenstand != null) {
            // This overload never returns null. Only a non-blank name is added to the details.
            val gegenstandName = kindname(gegenstand, job.optString("operationId")).takeIf { it.isNotBlank() }
            if (gegenstandName != null) {
                anzeigedetails = anzeigedetails + mapOf("peerChildName" to gegenstandName)
            }
        }
        return Nutzlast.FeedEvent(
            operationId = job.optString("planId"),
            eventKind = details.art,
            eigeneKindId = eigenesKind,
            occurredAt = System.currentTimeMillis(),
            actorIdentityId = handelnde,
            actorDisplayName = handelnder,
            subjectId = details.subjectId,
            details = anzeigedetails,
        )
    }

    /** Liest ein JSON-Array von Strings; fehlt es, entsteht eine leere Liste. */
    private fun feedEreignisListe(obj: JSONObject, jsonArrayName: String): List<String> {
        val array = obj.optJSONArray(jsonArrayName)
        val gesamt = array ?: JSONArray()
        return List(gesamt.length()) { index -> gesamt.getString(index) }
    }

    private fun guardianname(identityId: String, eigenesKindId: String): String {
        // While self is unset this comparison fails, and only the stored contacts are searched.
        if (identityId == self?.identityId) {
            return self().displayName
        }
        val kinder = ablage.kinder()
        // Contacts of the own child are searched first. The first match with a non-blank name
        // wins, and there is no name if nothing matches.
        val kindZuerst = kinder.filter { it.id == eigenesKindId } + kinder.filter { it.id != eigenesKindId }
        return kindZuerst.flatMap { it.guardianContacts }
            .firstOrNull {
                it.identityId == identityId &&
                    it.identityDisplayName.isNotBlank()
            }?.identityDisplayName ?: ""
    }

    /**
     * The name comes from the child's own store entry, then any child contact for that id. Last is
     * a Redeem operation for this child. Otherwise the result is an empty string.
     */
    private fun kindname(eigenesKindId: String, vorgangsId: String? = null): String {
        val eigenerName = ablage.kind(eigenesKindId)?.name?.takeIf { it.isNotBlank() }
        if (eigenerName != null) return eigenerName
        val kontaktName = run kindKontaktname@{
            for (kontakt in ablage.alleKinderkontakte()) {
                if (kontakt.peerChildId != eigenesKindId || kontakt.peerName.isBlank()) {
                    continue
                }
                return@kindKontaktname kontakt
            }
            null
        }?.peerName
        if (kontaktName != null) return kontaktName
        val vorgangsName = vorgangsId?.let { id ->
            ablage.kontaktvorgang(id)?.takeIf {
                it.kind == "Redeem" && it.childId == eigenesKindId
            }?.peerName
        }
        return vorgangsName ?: ""
    }

    /** Trennungshinweis aus den Trennungsangaben eines Separate-Vorgangs aufbereiten. */
    private fun trennungshinweis(job: JSONObject): Nutzlast.ChildContactSeparated? {
        if (job.optString("operationKind") != "Separate") return null
        val angaben = trennungsangaben(job) ?: return null
        // Without a seal no separation notice is sent.
        val siegel = angaben.hinweis ?: return null
        return Nutzlast.ChildContactSeparated(
            job.optString("planId"),
            angaben.operationId,
            angaben.contactId,
            System.currentTimeMillis(),
            angaben.actorIdentityId,
            angaben.actorDisplayName,
            siegel.oeffentlicherSchluessel,
            siegel.signatur,
        )
    }

    /**
     * Angaben eines Trennungshinweises: die eigene (unsiegelte) Operationsablage des
     * Handelnden oder die vertraulich siegelten Auftrags-Anhänge.
     */
    private fun trennungsangaben(
        job: JSONObject,
    ): de.garvadex.core.protokoll.Trennungssiegel.Angaben? {
        val vorgangsId = job.optString("operationId")
        // If this device holds its own Separate operation, it is the actor. The data is signed
        // locally instead of opened from a seal.
        val eigener = ablage.kontaktvorgang(vorgangsId)
            ?.takeIf { it.kind == "Separate" }
        if (eigener != null) {
            return eigeneTrennungsangaben(eigener)
        }
        // isNull is also true when the key is absent. All three fields are required to open a
        // seal.
        if (job.isNull("seal") || job.isNull("sealKeyPackage") || job.isNull("contactId")) {
            return null
        }
        return de.garvadex.core.protokoll.Trennungssiegel.oeffne(
            mls = mls,
            sealKeyPackage = Base64.decode(job.getString("seal"), Base64.NO_WRAP),
            sealKeyPackageMessage = Base64.decode(job.getString("sealKeyPackage"), Base64.NO_WRAP),
            eigeneGeraeteId = self().deviceId,
            operationId = vorgangsId,
            contactId = job.getString("contactId"),
            actorIdentityId = job.optString("actorIdentityId"),
        )
    }

    /** Der Handelnde unterschreibt die Angaben seines eigenen Trennungsvorgangs. */
    private fun eigeneTrennungsangaben(
        vorgang: Kontaktvorgang,
    ): de.garvadex.core.protokoll.Trennungssiegel.Angaben {
        val selbst = self()
        return de.garvadex.core.protokoll.Trennungssiegel.unterschreibe(
            angaben = de.garvadex.core.protokoll.Trennungssiegel.Angaben(
                operationId = vorgang.operationId,
                contactId = vorgang.contactId,
                actorIdentityId = selbst.identityId,
                actorDisplayName = ablage.kind(vorgang.childId)
                    ?.guardianDisplayName(selbst) ?: selbst.displayName,
                reason = vorgang.reason?.takeIf { it.isNotBlank() },
            ),
            oeffentlicherSchluessel = oeffentlicherSchluessel,
            geheimerSchluessel = geheimerSchluessel,
        )
    }

    /** Konten-Feed; leer, solange der Kern nicht offen ist. */
    fun feed(anzahl: Int): FeedSeite {
        // Once closed, the feed is empty and reads nothing from the store.
        if (!offen.get()) return FeedSeite(zeilen = emptyList(), hatMehr = false)
        val kinderNachId = ablage.kinder().associateBy { it.id }
        // Eine Zeile mehr holen, um zu erkennen, ob weitere Einträge vorliegen.
        val geholt = ablage.feed.eintraege(kinderNachId.keys, anzahl + 1)
        return FeedSeite(
            zeilen = geholt.take(anzahl).map { feedZeile(it, kinderNachId) },
            hatMehr = geholt.size > anzahl,
        )
    }

    internal fun feedZeile(eintrag: FeedEntry, kinder: Map<String, Child>): FeedZeile {
        val eigenesKind = kinder[eintrag.childAccountId]
        // A blank stored actor name falls back to the guardian lookup.
        val handelnderName = eintrag.actorDisplayName?.takeIf { it.isNotBlank() }
            ?: guardianname(eintrag.actorIdentityId, eintrag.childAccountId)
        // Namen der beteiligten Kinder: zuerst lokal, sonst die im Ereignis mitgelieferten.
        val beteiligte = buildList {
            eintrag.details["peerChildId"]?.let { add(it) }
            listOf("newContactChildIds", "existingContactChildIds").forEach { celle ->
                eintrag.details[celle]?.split(',')?.filter(String::isNotBlank)?.let(::addAll)
            }
        }
        val kindnamen = beteiligte.associateWith { id ->
            kindname(id).ifBlank {
                if (id == eintrag.details["peerChildId"]) {
                    eintrag.details["peerChildName"].orEmpty().ifBlank {
                        ablage.kinderkontakte(eintrag.childAccountId)
                            .firstOrNull { it.peerChildId == id }?.peerName.orEmpty()
                    }
                } else {
                    ""
                }
            }
        }
        val offeneFreigaben = when (eintrag.eventKind) {
            "ContactSeparated" -> ablage.pruefungen
                .anzahlBeendet(eintrag.eventId.substringBefore(':'), eintrag.childAccountId)
            "ChildWithdrawnFromGroup", "ChildRemovedFromGroup" -> ablage.pruefungen
                .anzahlBeendet(eintrag.eventId, eintrag.childAccountId)
            else -> 0
        }
        return FeedZeile(
            eintrag = eintrag,
            eigenerKindname = eigenesKind?.name.orEmpty(),
            handelnderName = handelnderName,
            beteiligtenamen = kindnamen,
            offeneFreigaben = offeneFreigaben,
        )
    }

}
