package de.garvadex.core

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Namensmeldung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.db.Namensauftrag
import de.garvadex.core.db.Namensmeldungen
import de.garvadex.core.db.alsSql
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.Postfach
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.Nutzlast
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** Der Kern des Guard-Clients. */
class GuardKern private constructor(
    private val tresor: Tresor,
    internal val db: Datenbank,
    val ablage: GuardAblage,
    internal val api: ApiClient,
    internal val mls: MlsSitzung,
    internal val postfach: Postfach,
    internal var self: GuardianSelf?,
    private val kennungsgeheimnis: ByteArray,
    internal val geheimerSchluessel: ByteArray,
    val speicher: Medienspeicher,
    internal val medienPlanen: () -> Unit,
) : AutoCloseable {
    /**
     * Volatile so a callback set on one thread is seen by the thread that reports.
     */
    @Volatile
    var beiBenachrichtigung: ((GuardBenachrichtigungen) -> Unit)? = null

    internal var zuletztGemeldet: GuardBenachrichtigungen? = null

    internal val neueFreigabe = AtomicBoolean(false)

    internal val neuSeither: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    internal val feedNeuSeither = AtomicBoolean(false)

    internal val hinweisSperre = Any()

    internal val medienSperre = Any()

    private val abgeschlosseneVorgaenge: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    /** Der öffentliche Schlüssel der eigenen Kennung, aus dem Kennungsgeheimnis abgeleitet. */
    internal val oeffentlicherSchluessel: ByteArray by lazy {
        // Computed once, on first access.
        garvadexKennungAusGeheimnis(kennungsgeheimnis).oeffentlicherSchluessel
    }

    internal val offen = AtomicBoolean(true)

    internal val abgleiche: Abgleiche<GuardAbgleich> = Abgleiche {
        when (it) {
            GuardAbgleich.Kinder -> kinderAktualisieren()
            GuardAbgleich.Gruppen -> gruppenAktualisieren()
            GuardAbgleich.Kontakte -> kontakteAktualisierenAlle()
        }
    }

    /** Ein Tag in Millisekunden. */
    private val KONTAKTCODE_DAUER = 1_000L * 60 * 60 * 24

    private val kopplungsdetails: Map<String, String> = mapOf("codeKind" to "Pairing")

    private val guardiancodedetails: Map<String, String> = mapOf("codeKind" to "Guardian")

    fun zustand(): GuardZustand {
        val gespeichert = ablage.self()
            ?: return GuardZustand.KeineKennung
        // The cache is refreshed from storage on every state query.
        self = gespeichert
        // A missing acknowledgement keeps the recovery code pending even when an identity exists.
        if (gespeichert.recoveryCodeAcknowledgedAt == null) {
            return GuardZustand.WiederherstellungscodeOffen(Wiederherstellungscode.ausGeheimnis(kennungsgeheimnis))
        }
        return GuardZustand.Bereit(gespeichert)
    }

    /** Das eigene Profil. Wirft, solange keine Kennung besteht. */
    fun self(): GuardianSelf = self ?: error("Es besteht noch keine Kennung.")

    override fun close() {
        // compareAndSet makes close idempotent, so the database is closed at most once.
        if (offen.compareAndSet(true, false)) db.close()
    }

    /** Legt die Kennung an und registriert dieses Gerät. */
    fun kennungAnlegen(anzeigename: String): Handlung<GuardianSelf> {
        val name = Regeln.name(anzeigename)
            ?: return Handlung.Abgelehnt("Ein Anzeigename ist nötig.")
        // The device id is created once and reused by both registration attempts and later starts.
        val geraet = tresor.lies("guard.geraet")?.toString(Charsets.UTF_8)
            ?: Hex.neueKennzeichnung().also {
                tresor.schreibe("guard.geraet", it.toByteArray(Charsets.UTF_8))
            }
        // Der Server lehnt eine Kennung ab, die es schon gibt. Dann hilft nur ein neues Geheimnis.
        var schluessel = garvadexKennungAusGeheimnis(kennungsgeheimnis)
        var erstellt = registriere(schluessel.kennung, geraet, schluessel.oeffentlicherSchluessel, schluessel.geheimerSchluessel)
        // On a 409 the server already has this identity. A fresh secret is generated once and
        // registration is retried once. A second 409 ends as Abgelehnt.
        if (erstellt is ApiErgebnis.Abgelehnt && erstellt.status == 409) {
            val geheimnis = garvadexGeheimnisErzeugen().also {
                // The new secret is stored in the vault before it overwrites the in-memory bytes.
                // A crash in between then leaves the stored secret as the one to use. copyInto
                // changes the shared array in place.
                tresor.schreibe("kennung.geheimnis", it)
                it.copyInto(kennungsgeheimnis)
            }
            schluessel = garvadexKennungAusGeheimnis(geheimnis)
            erstellt = registriere(schluessel.kennung, geraet, schluessel.oeffentlicherSchluessel, schluessel.geheimerSchluessel)
        }
        return when (erstellt) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(erstellt.meldung)
            is ApiErgebnis.Erfolg -> {
                val eintrag = GuardianSelf(schluessel.kennung, geraet, name, recoveryCodeAcknowledgedAt = null)
                ablage.setzeSelf(eintrag)
                self = eintrag
                api.mitKennung(eintrag.identityId, eintrag.deviceId, schluessel.geheimerSchluessel)
                // The secret key is copied into the shared array in place.
                schluessel.geheimerSchluessel.copyInto(geheimerSchluessel)
                // Key packages are uploaded only after the identity exists. Registration sends an
                // empty list.
                postfach.fuelleKeyPackages()
                Handlung.Erledigt(eintrag)
            }
        }
    }

    private fun registriere(kennung: String, geraet: String, oeffentlich: ByteArray, geheim: ByteArray): ApiErgebnis<org.json.JSONObject> =
        api.mitKennung(kennung, geraet, geheim).post(
            "/identities",
            org.json.JSONObject().apply {
                put("appKind", "Guard")
                put("signingPublicKey", android.util.Base64.encodeToString(oeffentlich, android.util.Base64.NO_WRAP))
                put(
                    "device",
                    org.json.JSONObject().apply {
                        put("id", geraet)
                        put("pushToken", org.json.JSONObject.NULL)
                        put("keyPackages", org.json.JSONArray())
                    },
                )
            },
        )

    /**
     * Derived from the current secret, so after a 409 retry it reflects the replacement.
     */
    fun wiederherstellungscode(): String = Wiederherstellungscode.ausGeheimnis(kennungsgeheimnis)

    fun wiederherstellungscodeBestaetigen() {
        val eintrag = self().copy(recoveryCodeAcknowledgedAt = System.currentTimeMillis())
        ablage.setzeSelf(eintrag)
        self = eintrag
    }

    fun anzeigenameAendern(anzeigename: String): Handlung<GuardianSelf> {
        val name = Regeln.name(anzeigename)
            ?: return Handlung.Abgelehnt("Ein Anzeigename ist nötig.")
        val altes = self()
        // An unchanged name writes nothing and queues no reports.
        if (name == altes.displayName) return Handlung.Erledigt(altes)
        val neu = altes.copy(displayName = name)
        // The same child list drives the contacts, the queued reports and the direct contact
        // updates.
        val kinder = ablage.kinder()
        // Profil, Kontakte und vorgemerkte Namensmeldungen werden in einem Block geschrieben.
        db.imBlock {
            ablage.setzeSelf(neu)
            for (kind in kinder) {
                ablage.setzeGuardianKontakt(kind.id, eigenerKontakt(kind, neu, kind.chatId))
            }
            val sql = db.alsSql()
            Namensmeldungen.vormerken(
                sql,
                Namensmeldung.ziele(ablage.gruppen(), kinder) { Gruppenloeschung.istGeloescht(sql, it) },
                altes.displayName,
                name,
                System.currentTimeMillis(),
                Hex::neueKennzeichnung,
            )
        }
        // The cached profile changes only after the block has completed, so a failed block leaves
        // the old name in memory.
        self = neu
        // Only children with a profile are reached through Supervision orders. The rest get the
        // contact directly.
        for (kind in kinder.filterNot { it.hatProfil }) meldeEigenenKontakt(kind)
        sendeNamensmeldungen()
        return Handlung.Erledigt(neu)
    }

    /** Ob für die Gruppe noch eine Namensmeldung aussteht. */
    internal fun namensmeldungOffen(gruppe: String): Boolean =
        Namensmeldungen.offen(db.alsSql(), gruppe)

    /**
     * Runs are serialized so two callers cannot send the same order at once.
     */
    @Synchronized
    internal fun sendeNamensmeldungen() {
        // Skipped after close and before an identity exists.
        if (!offen.get() || self == null) return
        val sql = db.alsSql()
        for (auftrag in Namensmeldungen.auftraege(sql)) {
            val meldung = namensmeldung(auftrag)
            // An order with nothing left to report is completed rather than retried.
            if (meldung == null) {
                // Es gibt nichts mehr zu melden.
                Namensmeldungen.erledige(sql, auftrag)
                continue
            }
            // Erst senden, wenn das Postfach die Gruppe kennt und keine Vorbereitung für sie aussteht.
            if (!postfach.kenntGruppe(auftrag.groupId) || ablage.hatVorbereitungFuer(auftrag.groupId)) continue
            // Eine frühere Einreichung zuerst klären.
            if (auftrag.eingereicht) {
                // An unclarified submission is retried later. A clarified one with no result falls
                // through and is resent with the same submissionId.
                val geklaert = postfach.einreichungGeklaert(auftrag.submissionId)
                if (geklaert !is ApiErgebnis.Erfolg) continue
                geklaert.wert?.let {
                    namensmeldungAngenommen(auftrag, meldung, it.sequence, it.angenommenAt)
                    postfach.einreichungBestaetigen(auftrag.submissionId)
                    continue
                }
            }
            // Erst als eingereicht notieren, dann senden.
            Namensmeldungen.merkeEingereicht(sql, auftrag, true)
            when (val ergebnis = postfach.sende(auftrag.groupId, meldung, auftrag.submissionId)) {
                is ApiErgebnis.Erfolg -> {
                    namensmeldungAngenommen(auftrag, meldung, ergebnis.wert.sequence, ergebnis.wert.angenommenAt)
                    postfach.einreichungBestaetigen(auftrag.submissionId)
                }
                is ApiErgebnis.Abgelehnt -> if (auftragsausgang(ergebnis) == Auftragsausgang.Erledigt) {
                    Namensmeldungen.erledige(sql, auftrag)
                } else if (ergebnis.status == 409 || ergebnis.status == 0) {
                    // Die Einreichung gilt als nicht erfolgt; bei 409 vorher neu abholen.
                    Namensmeldungen.merkeEingereicht(sql, auftrag, false)
                    // After a 409 the group state is fetched again before the order is resent on a
                    // later run.
                    if (ergebnis.status == 409) abholen()
                }
                is ApiErgebnis.NichtErreichbar -> {}
            }
        }
    }

    /** Die zu sendende Meldung eines Auftrags oder `null`, wenn es nichts mehr zu melden gibt. */
    private fun namensmeldung(auftrag: Namensauftrag): Nutzlast? {
        val self = self()
        return when (auftrag.target) {
            "ChatGroup" -> {
                val gruppe = ablage.gruppe(auftrag.groupId) ?: return null
                // Read as (neither member nor group guardian) or ended. Any of these makes the
                // order obsolete.
                if (!gruppe.isOwnMember && !gruppe.isOwnGroupGuardian || gruppe.beendet) return null
                Nutzlast.GuardianDisplayNameChanged(
                    operationId = auftrag.operationId,
                    groupId = auftrag.groupId,
                    identityId = self.identityId,
                    previousDisplayName = auftrag.previousDisplayName,
                    displayName = auftrag.displayName,
                    createdAt = auftrag.createdAt,
                )
            }
            "Supervision" -> {
                val kind = ablage.kindZuGruppe(auftrag.groupId) ?: return null
                if (!kind.hatProfil) return null
                Nutzlast.ChildStateUpdate(
                    operationId = auftrag.operationId,
                    expectedChildStateRevision = kind.stateRevision,
                    birthYearMonth = null,
                    qualifierName = null,
                    guardian = eigenerKontakt(kind, self, kind.chatId),
                )
            }
            else -> null
        }
    }

    /** Hält einen zugestellten Namenswechsel fest und zeichnet das Ereignis auf. */
    private fun namensmeldungAngenommen(
        auftrag: Namensauftrag,
        meldung: Nutzlast,
        sequence: Long,
        angenommenAt: Long,
    ) {
        val ereignis = (meldung as? Nutzlast.GuardianDisplayNameChanged)?.let {
            // Own messages use item index 0. A missing or non-positive acceptance time falls back
            // to the local clock.
            Namensmeldung.ereignis(it, sequence, 0, angenommenAt.takeIf { t -> t > 0 } ?: System.currentTimeMillis())
        }
        Namensmeldungen.angenommen(db.alsSql(), auftrag, ereignis)
    }

    /** Übernimmt eine Namensmeldung aus einer Gruppe. Ungültige Meldungen werden verworfen. */
    private fun empfangeNamensmeldung(gruppe: ChatGroup, empfang: Empfang, meldung: Nutzlast.GuardianDisplayNameChanged) {
        // Invalid messages are dropped without any record.
        if (!Namensmeldung.gueltig(gruppe, empfang.gruppe, empfang.absenderKennung, meldung)) return
        Namensmeldungen.uebernimm(
            db.alsSql(),
            chatGroupId = gruppe.id,
            identityId = meldung.identityId,
            displayName = meldung.displayName,
            ereignis = Namensmeldung.ereignis(meldung, empfang.sequence, empfang.itemIndex, empfang.angenommenAt),
        )
    }

    /** Die Namen der Absender in einer Gruppe, von denen das Gerät in ihr weiß. */
    fun gruppennamen(gruppe: ChatGroup): Gruppennamen = Gruppennamen.fuer(
        gruppe,
        self?.let { mapOf(it.identityId to it.displayName) } ?: emptyMap(),
        if (offen.get()) ablage.gruppenAbsenderNamen(gruppe.id) else emptyMap(),
    )

    companion object {
        private const val DATENBANK = "garvadex-guard.db"
        private const val GERAET = "guard.geraet"
        private const val NOT_LAST_GUARDIAN = "NotLastGuardian"

        private const val LAST_GUARDIAN = "LastGuardian"

        const val BEITRITT = "join"

        const val STALE_EPOCH = "StaleEpoch"

        const val NICHT_LETZTER =
            "Dieses Kind hat inzwischen einen weiteren Guardian."

        const val EINZIGER_GUARDIAN =
            "Sie sind inzwischen der einzige Guardian dieses Kindes."

        private const val GRUPPENAUFNAHME = "group-admission"

        private const val KONTAKT = "contact"

        private const val MAX_CHIFFRAT_BYTES = 64 * 1024

        private const val LOESEN_GESPERRT =
            "In einer Gruppe dieses Kindes wird gerade jemand aufgenommen. Bitte gleich erneut versuchen."

        private const val ENTFERNEN = "removal"

        private const val KOPPLUNG = "pairing"
    }
}
