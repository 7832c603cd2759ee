/*
 * Keeps the child app's profiles on this device. A directory database holds one pending pairing
 * and the finished profile entries, and each entry has its own encrypted database, media folder
 * and identity secret. A pairing starts in codeEinloesen. pinFestlegen and beitrittPruefen then
 * fill it in until beitrittPruefen finds both a PIN and the guardian's state, turns the pairing
 * into a profile and opens its KindSitzung. Sessions come from oeffneSitzung and report back
 * through nachSitzung, which merges their news into neuesJeProfil. benachrichtigen then builds
 * notices for all profiles and passes only changed ones to beiBenachrichtigung.
 */
package de.garvadex.core

import android.content.Context
import android.util.Base64
import androidx.work.ListenableWorker
import de.garvadex.core.daten.Benachrichtigungsplan
import de.garvadex.core.daten.Hinweis
import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.ProfilNeues
import de.garvadex.core.daten.Profile
import de.garvadex.core.daten.Regeln
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.MlsSpeicherDb
import de.garvadex.core.db.OffeneKopplung
import de.garvadex.core.db.ProfilAblage
import de.garvadex.core.db.ProfilEintrag
import de.garvadex.core.db.ProfilSchema
import de.garvadex.core.db.Profilverzeichnis
import de.garvadex.core.db.ProfilverzeichnisSchema
import de.garvadex.core.medien.Medienarbeit
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Nutzlast
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * Kern der Kind-App: das Profilverzeichnis, die Kopplung und die Profile auf
 * dem Gerät. Das Tun am Netz lebt in der [KindSitzung] eines offenen Profils.
 */
class KindKern private constructor(
    private val context: Context,
    private val tresor: Tresor,
    private val verzeichnisDb: Datenbank,
    private val verzeichnis: Profilverzeichnis,
    private val apiBasisUrl: String,
    private val installiert: InstalledApp,
    private val medienArbeit: Class<out ListenableWorker>?
) : AutoCloseable {

    /**
     * Closes only the directory database; sessions handed out by this class are closed by their
     * callers.
     */
    override fun close() = verzeichnisDb.close()

    /** Wohin Hinweise auf Neues weitergereicht werden. */
    @Volatile
    var beiBenachrichtigung: ((List<Hinweis>) -> Unit)? = null

    fun zustand(): KindZustand {
        // A pending pairing wins over any stored profiles. Otherwise the profile count decides: 0
        // gives KeinProfil, 1 gives EinProfil, 2 or more give MehrereProfile.
        verzeichnis.offeneKopplung()?.let { return KindZustand.KopplungOffen(it) }
        val profile = verzeichnis.profile().map { it.profil }
        return when (profile.size) {
            0 -> KindZustand.KeinProfil
            1 -> KindZustand.EinProfil(profile.first())
            else -> KindZustand.MehrereProfile(profile)
        }
    }

    fun profile(): List<Profile> = verzeichnis.profile().map { it.profil }

    /** Kopplungscode einlösen. */
    fun codeEinloesen(eingabe: String): Handlung<OffeneKopplung> {
        // Invalid input gives null here and is rejected before anything is created or sent.
        val code = Regeln.kopplungscode(eingabe)
            ?: return Handlung.Abgelehnt("Ein Kopplungscode hat acht Zeichen.")

        // Every attempt creates a fresh identity secret, key set and device id, so a failed
        // attempt leaves no identity behind.
        val geheimnis = garvadexGeheimnisErzeugen()
        val schluessel = garvadexKennungAusGeheimnis(geheimnis)
        val deviceId = Hex.neueKennzeichnung()
        // The media directory is derived from this name: "garvadex-profil-<id>.db" becomes
        // media/garvadex-profil-<id>.
        val dbName = "garvadex-profil-$deviceId.db"
        // 32 random bytes encrypt the new profile database; on success they are kept in the
        // pending pairing so the database can be reopened later.
        val dbPasswort = ByteArray(32).also { SecureRandom().nextBytes(it) }

        // The database must exist before the request, because the MLS storage inside it keeps the
        // private parts of the key packages sent below.
        val db = Datenbank.oeffne(context, dbName, dbPasswort, ProfilSchema.SQL)
        try {
            // Ten key packages are uploaded with the redeem request.
            val keyPackages = MlsSitzung.neu(
                schluessel.kennung, schluessel.geheimerSchluessel,
                schluessel.oeffentlicherSchluessel, MlsSpeicherDb(db)
            ).keypackagesErzeugen(10u)

            // The identity id from the server is not known yet, so the client is built with the
            // key's own kennung; later clients use the identityId returned here.
            val api = ApiClient(apiBasisUrl, schluessel.kennung, deviceId, schluessel.geheimerSchluessel)
            val body = JSONObject().apply {
                put(
                    "signingPublicKey",
                    Base64.encodeToString(schluessel.oeffentlicherSchluessel, Base64.NO_WRAP)
                )
                put(
                    "device",
                    JSONObject().apply {
                        put("id", deviceId)
                        // Sends JSON null when no wake-up address is stored.
                        put("pushToken", weckrufAdresse() ?: JSONObject.NULL)
                        put(
                            "keyPackages",
                            JSONArray(keyPackages.map { Base64.encodeToString(it, Base64.NO_WRAP) })
                        )
                    }
                )
            }

            // A 404 is reported as an expired code, other rejections pass the server's message on,
            // and an unreachable server gives KeineVerbindung.
            return when (val antwort = api.post("/pairing-codes/$code/redeem", body)) {
                is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(
                    if (antwort.status == 404) "Dieser Code gilt nicht mehr." else antwort.meldung
                )
                is ApiErgebnis.Erfolg -> {
                    val v = antwort.wert
                    // PIN fields, child name and rulesReceived start empty; pinFestlegen and
                    // beitrittPruefen fill them in later.
                    val kopplung = OffeneKopplung(
                        identityId = v.getString("identityId"),
                        deviceId = v.getString("deviceId"),
                        childAccountId = v.getString("childAccountId"),
                        supervisionGroupId = v.getString("supervisionGroupId"),
                        kennungsgeheimnis = geheimnis,
                        dbName = dbName,
                        dbPasswort = dbPasswort,
                        pinKind = null,
                        pinHash = null,
                        pinSalt = null,
                        childName = null,
                        rulesReceived = false,
                        beantragtAm = System.currentTimeMillis()
                    )
                    verzeichnis.setzeOffeneKopplung(kopplung)
                    Handlung.Erledigt(kopplung)
                }
            }
        } finally {
            // The connection is closed in every outcome. The check below keeps the file only when
            // the stored pending pairing now names this database, so after a rejection, a lost
            // connection or an exception the new file is deleted.
            db.close()
            // Without a stored pending pairing nothing knows the database, so it is removed.
            if (verzeichnis.offeneKopplung()?.dbName != dbName) Datenbank.entferne(context, dbName)
        }
    }

    /**
     * Input that is not a pairing QR code is rejected without any network call.
     */
    fun qrEinloesen(inhalt: String): Handlung<OffeneKopplung> =
        Regeln.kopplungscodeAusQr(inhalt)?.let { codeEinloesen(it) }
            ?: Handlung.Abgelehnt("Das ist kein Kopplungscode.")

    fun pinFestlegen(pin: List<Int>, art: PinKind): Handlung<OffeneKopplung> {
        // A PIN can only be set on a pending pairing; without one the call is rejected.
        val offen = verzeichnis.offeneKopplung()
            ?: return Handlung.Abgelehnt("Es ist kein Koppeln angefangen.")
        if (!Regeln.pinGueltig(pin, art)) {
            return Handlung.Abgelehnt("Eine PIN hat genau 4 Stellen.")
        }
        // A new salt is drawn on every call, so setting the PIN again replaces the hash and salt
        // together.
        val salt = Regeln.neuesSalt()
        val aktualisiert = offen.copy(
            pinKind = art,
            pinSalt = salt,
            pinHash = Regeln.pinHash(pin, art, salt)
        )
        verzeichnis.setzeOffeneKopplung(aktualisiert)
        return Handlung.Erledigt(aktualisiert)
    }

    /**
     * Holt das Postfach der offenen Kopplung ab. Sind PIN und Stand vom Guard
     * beide da, wird daraus ein Profil und dessen Sitzung geöffnet; sonst ist
     * das Ergebnis `null`.
     */
    fun beitrittPruefen(): Handlung<KindSitzung?> {
        // Can be called repeatedly while waiting for the guardian; each call picks up the progress
        // that earlier calls stored.
        val offen = verzeichnis.offeneKopplung()
            ?: return Handlung.Abgelehnt("Es ist kein Koppeln angefangen.")

        // The same keys are derived again from the stored secret, and the client now uses the
        // identityId the server assigned.
        val schluessel = garvadexKennungAusGeheimnis(offen.kennungsgeheimnis)
        val db = Datenbank.oeffne(context, offen.dbName, offen.dbPasswort, ProfilSchema.SQL)
        try {
            val ablage = ProfilAblage(db)
            val mls = MlsSitzung.neu(
                schluessel.kennung, schluessel.geheimerSchluessel,
                schluessel.oeffentlicherSchluessel, MlsSpeicherDb(db)
            )
            val api = ApiClient(
                apiBasisUrl, offen.identityId, offen.deviceId, schluessel.geheimerSchluessel
            )
            val postfach = Postfach(api, mls, offen.deviceId, db)
            // These start from the stored values so that a name or rules received in an earlier
            // call are not lost.
            var kindname = offen.childName
            var empfangen = offen.rulesReceived

            // During pairing the nest is never treated as left. Each fetched message is applied to
            // the new profile database as it arrives.
            val ergebnis = postfach.abholen(istVerlassen = { false }) { nachricht ->
                when (val nutzlast = nachricht.nutzlast) {
                    is Nutzlast.ChildStateSnapshot -> {
                        // A full snapshot sets the name, stores the rules with their revision and
                        // the guardian contacts, and marks the state as received.
                        kindname = nutzlast.childName
                        ablage.setzeRules(nutzlast.rules, nutzlast.stateRevision)
                        nutzlast.guardianContacts.forEach { ablage.setzeGuardian(it) }
                        empfangen = true
                    }
                    is Nutzlast.ChildStateUpdate ->
                        ablage.uebernimmStandsaenderung(nachricht, nutzlast)?.let { kindname = it }
                    is Nutzlast.ChatGroupSnapshot -> uebernehmeSnapshotBeimKoppeln(
                        api, ablage, nutzlast
                    )
                    else -> Unit
                }
            }
            // Only an unreachable server aborts. A rejected fetch still falls through, so the
            // progress gathered so far is stored.
            if (ergebnis is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung

            val mitStand = offen.copy(childName = kindname, rulesReceived = empfangen)
            // Progress is stored even when the profile cannot be created yet.
            verzeichnis.setzeOffeneKopplung(mitStand)
            if (!mitStand.pinGesetzt || !mitStand.vomGuardEmpfangen) {
                // Erledigt(null) means keep waiting; the pairing stays pending for the next call.
                return Handlung.Erledigt(null)
            }

            val profil = Profile(
                identityId = mitStand.identityId,
                deviceId = mitStand.deviceId,
                childAccountId = mitStand.childAccountId,
                name = mitStand.childName!!,
                supervisionGroupId = mitStand.supervisionGroupId,
                pinKind = mitStand.pinKind!!,
                pinHash = mitStand.pinHash!!,
                pinSalt = mitStand.pinSalt!!,
                rules = ablage.rules(),
                angelegtAm = System.currentTimeMillis()
            )
            val eintrag = ProfilEintrag(profil, mitStand.dbName, mitStand.dbPasswort, mitStand.kennungsgeheimnis)
            verzeichnis.setzeProfil(eintrag)
            // The pending pairing is discarded only after the profile entry has been written.
            verzeichnis.verwirfOffeneKopplung()

            // The session opens its own connection to the same database; the pairing connection is
            // closed in the finally block.
            val sitzung = oeffneSitzung(eintrag)
            benachrichtigen(sitzung)
            return Handlung.Erledigt(sitzung)
        } finally {
            db.close()
        }
    }

    /** Verwirft die laufende Kopplung samt ihrer Datenbank und Medien. */
    fun kopplungAbbrechen() {
        // Deletes the pending pairing's database and media files before the directory forgets it;
        // with no pending pairing only the discard runs.
        verzeichnis.offeneKopplung()?.let {
            Datenbank.entferne(context, it.dbName)
            medienspeicher(context, it.dbName).loescheAlles()
        }
        verzeichnis.verwirfOffeneKopplung()
    }

    /** Anmelden mit Identität und PIN. `null` heißt: abgelehnt. */
    fun anmelden(identityId: String, pin: List<Int>): KindSitzung? {
        // An unknown identity and a wrong PIN both give null, so the caller cannot tell them
        // apart.
        val eintrag = verzeichnis.profile().firstOrNull { it.profil.identityId == identityId }
            ?: return null
        if (!Regeln.pinPasst(pin, eintrag.profil.pinKind, eintrag.profil.pinSalt, eintrag.profil.pinHash)) {
            return null
        }
        // The sign-out flag is cleared both in the directory and in the copy handed to the
        // session, so both agree.
        if (eintrag.profil.signedOut) verzeichnis.setzeAbgemeldet(identityId, false)
        val sitzung = oeffneSitzung(eintrag.copy(profil = eintrag.profil.copy(signedOut = false)))
        benachrichtigen(sitzung)
        return sitzung
    }

    /**
     * Does not close the session. Under hinweisSperre it marks the profile signed out, merges the
     * session's state if it belongs to this identity, and then empties neuSeither so nothing
     * counts as new for the signed-out profile.
     */
    fun abmelden(identityId: String, sitzung: KindSitzung?) {
        synchronized(hinweisSperre) {
            verzeichnis.setzeAbgemeldet(identityId, true)
            if (sitzung != null && sitzung.profil.identityId == identityId) merke(sitzung)
            neuesJeProfil[identityId]?.let {
                neuesJeProfil[identityId] = it.copy(neuSeither = emptySet())
            }
        }
    }

    /**
     * Entfernt ein Profil, das das Nest verlassen hat: Sitzung, Datenbank,
     * Medien und den Eintrag im Verzeichnis.
     *
     * Die Sperren der Sitzung für Medien und Abholen werden dabei gehalten,
     * damit nichts mehr parallel in das Profil schreibt.
     */
    @Synchronized
    fun profilEntfernen(sitzung: KindSitzung): Handlung<Unit> {
        val identityId = sitzung.profil.identityId
        // Profiles that are still in the nest are rejected before anything is touched.
        if (!sitzung.nestVerlassen()) {
            return Handlung.Abgelehnt(
                "Nur ein Profil, das das Nest verlassen hat, lässt sich entfernen."
            )
        }
        val eintrag = verzeichnis.profile()
            .firstOrNull { it.profil.identityId == identityId }
            ?: return Handlung.Abgelehnt("Dieses Profil gibt es nicht mehr.")

        // Locks are taken in the order medien, abholen, hinweisSperre; any other code that takes
        // more than one of them needs the same order to avoid a deadlock.
        synchronized(sitzung.sperren.medien) {
            synchronized(sitzung.sperren.abholen) {
                synchronized(hinweisSperre) {
                    // The session is closed first so its database handle is released before the
                    // file is removed.
                    sitzung.close()
                    Datenbank.entferne(context, eintrag.dbName)
                    medienspeicher(context, eintrag.dbName).loescheAlles()
                    verzeichnis.entferneProfil(identityId)
                    neuesJeProfil.remove(identityId)
                }
            }
        }
        // Runs without a session, so the removed profile no longer appears in the notices.
        benachrichtigen()
        return Handlung.Erledigt(Unit)
    }

    /**
     * Holt das Postfach aller Profile ab und benachrichtigt danach einmal.
     * Die bereits geöffnete Sitzung [offen] wird mitbenutzt statt ihr Profil
     * ein zweites Mal zu öffnen.
     */
    @Synchronized
    fun abholenFuerAlleProfile(offen: KindSitzung? = null) {
        // Während des ganzen Durchlaufs benachrichtigen die einzelnen Sitzungen nicht selbst.
        sammeln = true
        try {
            verzeichnis.profile().forEach { eintrag ->
                if (offen != null && offen.profil.identityId == eintrag.profil.identityId) {
                    // The caller's session is reused and left open; the others are opened and
                    // closed for this pass only.
                    offen.abholen()
                } else {
                    oeffneSitzung(eintrag).use { it.abholen() }
                }
            }
        } finally {
            sammeln = false
        }
        benachrichtigen()
    }

    /** Das zuletzt gemerkte Neue je Profil. */
    private val neuesJeProfil = ConcurrentHashMap<String, ProfilNeues>()

    /** Schützt [neuesJeProfil] und [zuletzt]. */
    private val hinweisSperre = Any()

    /** Der zuletzt ausgegebene Stand: nur Änderungen werden weitergereicht. */
    private var zuletzt: List<Hinweis>? = null

    /** Gesetzt, solange [abholenFuerAlleProfile] läuft. */
    @Volatile
    private var sammeln = false

    /**
     * Callers must hold hinweisSperre. The session's current news replaces the cached entry, but
     * unreported items are kept: a cached neuSeither of {a} and a new one of {b} become {a, b}.
     */
    private fun merke(sitzung: KindSitzung) {
        // Eine geschlossene Sitzung hat nichts mehr beizutragen.
        if (!sitzung.offen.get()) return
        val neues = sitzung.neues()
        val bisher = neuesJeProfil[sitzung.profil.identityId]
        neuesJeProfil[sitzung.profil.identityId] =
            neues.copy(neuSeither = neues.neuSeither + (bisher?.neuSeither ?: emptySet()))
    }

    /** Wird von einer Sitzung nach ihrer Arbeit gerufen. */
    private fun nachSitzung(sitzung: KindSitzung) {
        synchronized(hinweisSperre) { merke(sitzung) }
        if (!sammeln) benachrichtigen()
    }

    /**
     * Stellt aus dem Neuen aller Profile die Hinweise zusammen und reicht sie an
     * [beiBenachrichtigung] weiter. [offen] ist eine bereits geöffnete Sitzung,
     * deren Stand zuerst gemerkt wird.
     */
    fun benachrichtigen(offen: KindSitzung? = null) {
        // Read once so the listener cannot change to null halfway through the call.
        val weiterreichen = beiBenachrichtigung ?: return
        synchronized(hinweisSperre) {
            if (offen != null) merke(offen)
            val eintraege = verzeichnis.profile()
            // Drops cached news for profiles that are no longer in the directory.
            neuesJeProfil.keys.retainAll(eintraege.map { it.profil.identityId }.toSet())
            val neues = eintraege.map { eintrag ->
                val id = eintrag.profil.identityId
                val bekannt = neuesJeProfil[id]
                    ?: runCatching { oeffneSitzung(eintrag, benachrichtigen = false).use { it.neues() } }
                        .getOrNull()?.also { neuesJeProfil[id] = it }
                    ?: ProfilNeues(id, eintrag.profil.name, eintrag.profil.signedOut, emptyList())
                // The name and sign-out flag always come from the directory, overriding older
                // cached values.
                bekannt.copy(name = eintrag.profil.name, signedOut = eintrag.profil.signedOut)
            }

            val hinweise = Benachrichtigungsplan.kind(neues)
            // Das Neue seit dem letzten Mal gilt ab jetzt als gemeldet.
            neues.forEach { neuesJeProfil[it.identityId] = it.copy(neuSeither = emptySet()) }
            // Unveränderte Hinweise ohne Neues werden nicht noch einmal gemeldet.
            if (hinweise == zuletzt && hinweise.none { it.neu }) return
            zuletzt = hinweise
            runCatching { weiterreichen(hinweise) }
        }
    }

    /**
     * Überträgt die Medien aller Profile. `true`, wenn das bei jedem Profil
     * gelungen ist. Die bereits geöffnete Sitzung [offen] wird mitbenutzt.
     */
    @Synchronized
    @Throws(FileNotFoundException::class, NoSuchAlgorithmException::class)
    fun medienUebertragenFuerAlleProfile(offen: KindSitzung? = null): Boolean {
        // Erst alle Profile übertragen, dann auswerten.
        return verzeichnis.profile().map { eintrag ->
            if (offen != null && offen.profil.identityId == eintrag.profil.identityId) {
                offen.medienUebertragen()
            } else {
                oeffneSitzung(eintrag).use { it.medienUebertragen() }
            }
        }.all { it }
    }

    private fun medienPlanen() {
        // Media work is scheduled only when a worker class was given to oeffne; sessions receive
        // this as their scheduling callback.
        medienArbeit?.let { Medienarbeit.planen(context, it) }
    }

    /** Speichert die Weckruf-Adresse und gibt sie an alle Profile weiter. */
    fun weckrufAdresse(token: String?) {
        // A null token is stored as empty bytes. Each profile's session is then opened and closed
        // in turn to pass the address on.
        tresor.schreibe(WECKRUF, (token ?: "").toByteArray(Charsets.UTF_8))
        verzeichnis.profile().forEach { eintrag ->
            oeffneSitzung(eintrag).use { it.weckrufAdresse(token) }
        }
    }

    /** Die gespeicherte Weckruf-Adresse; leer gilt als keine. */
    private fun weckrufAdresse(): String? =
        tresor.lies(WECKRUF)?.let { String(it, Charsets.UTF_8) }?.takeIf { it.isNotEmpty() }

    private fun installationskennung(): String {
        // The same 16-byte secret from the Tresor named INSTALLATION, as hex, is passed to every
        // session.
        val bytes = tresor.geheimnis(INSTALLATION, 16)
        return Hex.ausBytes(bytes)
    }

    /** Öffnet die Sitzung eines bekannten Profils. */
    private fun oeffneSitzung(eintrag: ProfilEintrag, benachrichtigen: Boolean = true): KindSitzung {
        val schluessel = garvadexKennungAusGeheimnis(eintrag.kennungsgeheimnis)
        val db = Datenbank.oeffne(context, eintrag.dbName, eintrag.dbPasswort, ProfilSchema.SQL)
        val mls = MlsSitzung.neu(
            schluessel.kennung, schluessel.geheimerSchluessel,
            schluessel.oeffentlicherSchluessel, MlsSpeicherDb(db)
        )
        val api = ApiClient(
            apiBasisUrl, eintrag.profil.identityId, eintrag.profil.deviceId, schluessel.geheimerSchluessel
        )
        return KindSitzung(
            eintrag.profil,
            db,
            ProfilAblage(db),
            api,
            mls,
            Postfach(api, mls, eintrag.profil.deviceId, db),
            verzeichnis,
            installiert,
            installationskennung(),
            medienspeicher(context, eintrag.dbName),
            ::medienPlanen,
            if (benachrichtigen) ::nachSitzung else { _ -> }
        )
    }

    companion object {
        private const val VERZEICHNIS = "garvadex-profile.db"
        private const val INSTALLATION = "kind.installation"
        private const val WECKRUF = "kind.weckruf"

        /**
         * Media live under noBackupFilesDir, which Android leaves out of automatic backups, in a
         * folder named after the database without its .db suffix.
         */
        internal fun medienspeicher(context: Context, dbName: String) = Medienspeicher(
            File(context.applicationContext.noBackupFilesDir, "medien/${dbName.removeSuffix(".db")}")
        )

        fun oeffne(
            context: Context,
            apiBasisUrl: String,
            installiert: InstalledApp,
            medienArbeit: Class<out ListenableWorker>? = null
        ): KindKern {
            // The directory database is encrypted with a secret kept in the Tresor. Only the
            // application context is stored, so no activity is kept alive.
            val tresor = Tresor(context)
            val db = Datenbank.oeffne(
                context, VERZEICHNIS, tresor.geheimnis("datenbank.passwort"), ProfilverzeichnisSchema.SQL
            )
            return KindKern(
                context.applicationContext, tresor, db,
                Profilverzeichnis(db), apiBasisUrl, installiert, medienArbeit
            )
        }
    }
}
