// Stand-in for the maker's native MLS library (core.mls), which can't be had: own code on the JDK's crypto.
// A simplified group scheme, not RFC 9420: one secret per epoch, handed on in commits (sealed to each remaining
// member's X25519 leaf key) and welcomes (sealed to the new member's key package); application messages are
// AES-GCM under a key from the epoch secret and carry the sender's Ed25519 key and signature.
package de.garvadex.core.mls

import de.garvadex.core.Hex

/** Ablage der MLS-Zustaende (Schluessel/Wert); jeder Zugriff geht sofort durch. */
interface MlsSpeicher {
    fun lies(schluessel: String): ByteArray?
    fun schreibe(schluessel: String, wert: ByteArray)
    fun loesche(schluessel: String)
}

/** Ergebnis von [MlsSitzung.mitgliedAufnehmen]: Epoche nach der Aufnahme, Commit und Welcome. */
class Aufnahme(val epoche: ULong, val commit: ByteArray, val welcome: ByteArray)

/** Vorbereitete Aufnahme: die Gruppe bleibt unveraendert, bis [MlsSitzung.aufnahmeUebernehmen] den Zustand einsetzt. */
class VorbereiteteAufnahme(
    val epoche: ULong,
    val commit: ByteArray,
    val welcomes: List<ByteArray>,
    val initialdaten: ByteArray,
    val zustand: ByteArray,
)

/** Vorbereitete Entfernung, ebenfalls erst mit [MlsSitzung.aufnahmeUebernehmen] wirksam. */
class VorbereiteteEntfernung(val epoche: ULong, val commit: ByteArray, val zustand: ByteArray)

/** Ergebnis von [MlsSitzung.verarbeiten]: `klartext` nur bei einer Application-Nachricht. */
class Verarbeitet(val epoche: ULong, val absenderKennung: String, val klartext: ByteArray?)

/** Ein Blatt der Gruppe: Signaturschluessel (Ed25519) und Blattschluessel (X25519) eines Geraets. */
private class Mitglied(val signatur: ByteArray, val blatt: ByteArray) {
    val kennung get() = garvadexKennungAusSchluessel(signatur)
}

private class Gruppe(
    val id: ByteArray,
    val epoche: Long,
    val geheimnis: ByteArray,
    val blattGeheim: ByteArray,
    val blattOeffentlich: ByteArray,
    val mitglieder: List<Mitglied>,
) {
    fun bytes() = Schreiber().text("GGS1").bytes(id).zahl(epoche).bytes(geheimnis).bytes(blattGeheim).bytes(blattOeffentlich)
        .mitglieder(mitglieder).fertig()

    companion object {
        fun aus(b: ByteArray) = Leser(b).art("GGS1").run { Gruppe(bytes(), zahl(), bytes(), bytes(), bytes(), mitglieder()) }
    }
}

private fun Schreiber.mitglieder(liste: List<Mitglied>) = apply { zahl(liste.size.toLong()); liste.forEach { bytes(it.signatur).bytes(it.blatt) } }
private fun Leser.mitglieder() = List(anzahl()) { Mitglied(bytes(), bytes()) }
private fun Schreiber.siegelListe(liste: List<Pair<ByteArray, ByteArray>>) = apply { zahl(liste.size.toLong()); liste.forEach { bytes(it.first).bytes(it.second) } }
private fun Leser.siegelListe() = List(anzahl()) { bytes() to bytes() }
private fun Leser.anzahl(): Int = zahl().also { if (it !in 0..10_000) throw MlsFehler.Dekodierung("Anzahl passt nicht") }.toInt()

private fun siegelKontext(art: String, gruppe: ByteArray, epoche: Long) = Schreiber().text(art).bytes(gruppe).zahl(epoche).fertig()
private fun anwendungsSchluessel(geheimnis: ByteArray) = hmac(geheimnis, "garvadex/app".toByteArray())
private fun anwendungsSignatur(gruppe: ByteArray, epoche: Long, klartext: ByteArray) =
    Schreiber().text("garvadex/app").bytes(gruppe).zahl(epoche).bytes(klartext).fertig()

/** Inhalt und Signatur: the signer's key is inside the content, the signature covers it with a domain prefix. */
private fun signiert(geheim: ByteArray, inhalt: ByteArray) =
    Schreiber().bytes(inhalt).bytes(garvadexSignieren(geheim, "garvadex/mls/v1".toByteArray() + inhalt)).fertig()

private fun gepruefterInhalt(b: ByteArray, schluessel: (ByteArray) -> ByteArray): ByteArray {
    val l = Leser(b)
    val inhalt = l.bytes(); val signatur = l.bytes()
    if (!garvadexPruefeSignatur(schluessel(inhalt), "garvadex/mls/v1".toByteArray() + inhalt, signatur)) {
        throw MlsFehler.Entschluesselung("Signatur ist nicht echt")
    }
    return inhalt
}

/** Ein KeyPackage: Kennung, Signaturschluessel, X25519-Schluessel, vom Kennungsschluessel unterschrieben. */
private class KeyPackage(val kennung: String, val signatur: ByteArray, val blatt: ByteArray) {
    companion object {
        fun lies(b: ByteArray): KeyPackage {
            var kp: KeyPackage? = null
            gepruefterInhalt(b) { inhalt -> Leser(inhalt).art("GKP1").run { KeyPackage(text(), bytes(), bytes()) }.also { kp = it }.signatur }
            val p = kp!!
            if (p.blatt.size != 32 || garvadexKennungAusSchluessel(p.signatur) != p.kennung) throw MlsFehler.Schluessel("KeyPackage passt nicht zur Kennung")
            return p
        }
    }
}

/** Versiegelt `klartext` an den X25519-Schluessel eines (geprueften) KeyPackage; `kontext` wird mitgebunden. */
@Throws(MlsFehler::class)
fun garvadexSiegeln(keyPackage: ByteArray, kontext: ByteArray, klartext: ByteArray): ByteArray =
    siegeln(KeyPackage.lies(keyPackage).blatt, kontext, klartext)

/** MLS-Sitzung einer Kennung; der Zustand liegt nur im [MlsSpeicher]. */
class MlsSitzung private constructor(
    private val kennung: String,
    private val geheimerSchluessel: ByteArray,
    private val oeffentlicherSchluessel: ByteArray,
    private val speicher: MlsSpeicher,
) {
    companion object {
        @Throws(MlsFehler::class)
        fun neu(kennung: String, geheimerSchluessel: ByteArray, oeffentlicherSchluessel: ByteArray, speicher: MlsSpeicher): MlsSitzung {
            if (garvadexKennungAusSchluessel(oeffentlicherSchluessel) != kennung ||
                geheimerSchluessel.size != 32 || !schluesselpaarAusSeed("Ed25519", geheimerSchluessel).contentEquals(oeffentlicherSchluessel)
            ) throw MlsFehler.Schluessel("Schluessel passen nicht zur Kennung")
            return MlsSitzung(kennung, geheimerSchluessel, oeffentlicherSchluessel, speicher)
        }
    }

    private fun schluessel(gruppe: ByteArray) = "gruppe/" + Hex.ausBytes(gruppe)
    private fun gruppeOderNull(gruppe: ByteArray) = speicher.lies(schluessel(gruppe))?.let { Gruppe.aus(it) }
    private fun gruppe(gruppe: ByteArray) = gruppeOderNull(gruppe) ?: throw MlsFehler.GruppeUnbekannt("Gruppe ${Hex.ausBytes(gruppe)} ist unbekannt")
    private fun speichere(g: Gruppe) = speicher.schreibe(schluessel(g.id), g.bytes())
    private fun signiert(inhalt: ByteArray) = signiert(geheimerSchluessel, inhalt)

    /** Erzeugt KeyPackages; ihre geheimen X25519-Schluessel bleiben im Speicher. */
    @Throws(MlsFehler::class)
    fun keypackagesErzeugen(anzahl: UInt): List<ByteArray> = List(anzahl.toInt()) {
        val (geheim, oeffentlich) = x25519Paar()
        speicher.schreibe("kp/" + Hex.ausBytes(oeffentlich), geheim)
        signiert(Schreiber().text("GKP1").text(kennung).bytes(oeffentlicherSchluessel).bytes(oeffentlich).fertig())
    }

    /** Legt eine Gruppe in Epoche 0 an, mit diesem Geraet als einzigem Mitglied. */
    @Throws(MlsFehler::class)
    fun gruppeAnlegen(gruppenId: ByteArray) {
        if (gruppeOderNull(gruppenId) != null) throw MlsFehler.GruppeVorhanden("Gruppe ${Hex.ausBytes(gruppenId)} gibt es schon")
        val (geheim, oeffentlich) = x25519Paar()
        speichere(Gruppe(gruppenId, 0, zufall(32), geheim, oeffentlich, listOf(Mitglied(oeffentlicherSchluessel, oeffentlich))))
    }

    fun gruppeBesteht(gruppenId: ByteArray): Boolean = speicher.lies(schluessel(gruppenId)) != null

    @Throws(MlsFehler::class)
    fun epoche(gruppenId: ByteArray): ULong = gruppe(gruppenId).epoche.toULong()

    private fun gruppeVergessen(gruppenId: ByteArray) = speicher.loesche(schluessel(gruppenId))

    /** Nimmt ein Mitglied auf und uebernimmt den Schritt sofort. */
    @Throws(MlsFehler::class)
    fun mitgliedAufnehmen(gruppenId: ByteArray, keyPackage: ByteArray): Aufnahme {
        val (neu, commit, welcome) = aufnahme(gruppe(gruppenId), listOf(keyPackage))
        speichere(neu)
        return Aufnahme(neu.epoche.toULong(), commit, welcome)
    }

    /** Bereitet eine Aufnahme vor, ohne die Gruppe zu aendern; `initialdaten` ist schon in der neuen Epoche verschluesselt. */
    @Throws(MlsFehler::class)
    fun aufnahmeVorbereiten(groupId: ByteArray, keyPackages: List<ByteArray>, initialNachricht: ByteArray): VorbereiteteAufnahme {
        val (neu, commit, welcome) = aufnahme(gruppe(groupId), keyPackages)
        return VorbereiteteAufnahme(neu.epoche.toULong(), commit, listOf(welcome), verschluesseln(neu, initialNachricht), neu.bytes())
    }

    /** Bereitet das Entfernen aller Blaetter dieser Kennungen vor, ohne die Gruppe zu aendern. */
    @Throws(MlsFehler::class)
    fun entfernenVorbereiten(groupId: ByteArray, identities: List<String>): VorbereiteteEntfernung {
        val g = gruppe(groupId)
        val (neu, commit) = commit(g, g.mitglieder.filterNot { it.kennung in identities })
        return VorbereiteteEntfernung(neu.epoche.toULong(), commit, neu.bytes())
    }

    /** Setzt einen vorbereiteten Zustand ein; ein schon eingesetzter gilt als erledigt. */
    @Throws(MlsFehler::class)
    fun aufnahmeUebernehmen(zustand: ByteArray) {
        val neu = Gruppe.aus(zustand)
        val bisher = gruppeOderNull(neu.id)
        if (bisher != null && bisher.epoche >= neu.epoche) {
            if (bisher.epoche == neu.epoche && bisher.geheimnis.contentEquals(neu.geheimnis)) return
            throw MlsFehler.FalscheEpoche("Die Gruppe ist schon in Epoche ${bisher.epoche}")
        }
        speichere(neu)
    }

    @Throws(MlsFehler::class)
    fun verschluesseln(gruppenId: ByteArray, klartext: ByteArray): ByteArray = verschluesseln(gruppe(gruppenId), klartext)

    /** Tritt mit einem Welcome einer Gruppe bei und liefert ihre Kennzeichnung. */
    @Throws(MlsFehler::class)
    fun willkommenVerarbeiten(welcome: ByteArray): ByteArray {
        var absender: ByteArray? = null
        val inhalt = gepruefterInhalt(welcome) { Leser(it).art("GWE1").run { bytes(); zahl(); bytes() }.also { absender = it } }
        val l = Leser(inhalt).art("GWE1")
        val id = l.bytes(); val epoche = l.zahl(); l.bytes()
        val mitglieder = l.mitglieder()
        if (mitglieder.none { it.signatur.contentEquals(absender) }) throw MlsFehler.Entschluesselung("Absender ist kein Mitglied")
        for ((blatt, siegel) in l.siegelListe()) {
            val geheim = speicher.lies("kp/" + Hex.ausBytes(blatt)) ?: continue
            val geheimnis = entsiegeln(geheim, blatt, siegelKontext("welcome", id, epoche), siegel)
            speichere(Gruppe(id, epoche, geheimnis, geheim, blatt, mitglieder))
            speicher.loesche("kp/" + Hex.ausBytes(blatt))
            return id
        }
        // A repeated welcome after the key package was used up: the group is already there.
        if ((gruppeOderNull(id)?.epoche ?: -1) >= epoche) return id
        throw MlsFehler.Entschluesselung("Das Welcome gilt keinem KeyPackage dieses Geraets")
    }

    /**
     * Verarbeitet einen Commit (die Epoche steigt; wer entfernt wurde, vergisst die Gruppe) oder
     * entschluesselt eine Application-Nachricht mit ihrem nachgewiesenen Absender.
     */
    @Throws(MlsFehler::class)
    fun verarbeiten(gruppenId: ByteArray, nachricht: ByteArray): Verarbeitet {
        val g = gruppe(gruppenId)
        val istAnwendung = runCatching { Leser(nachricht).art("GAP1") }.isSuccess
        return if (istAnwendung) entschluesseln(g, nachricht) else commitVerarbeiten(g, nachricht)
    }

    /** Oeffnet ein Siegel, das an eines der eigenen KeyPackages ging. */
    @Throws(MlsFehler::class)
    fun siegelOeffnen(keyPackage: ByteArray, kontext: ByteArray, siegel: ByteArray): ByteArray {
        val blatt = KeyPackage.lies(keyPackage).blatt
        val geheim = speicher.lies("kp/" + Hex.ausBytes(blatt)) ?: throw MlsFehler.Schluessel("Das KeyPackage ist nicht von diesem Geraet")
        return entsiegeln(geheim, blatt, kontext, siegel)
    }

    private fun aufnahme(g: Gruppe, keyPackages: List<ByteArray>): Triple<Gruppe, ByteArray, ByteArray> {
        val neue = keyPackages.map { KeyPackage.lies(it) }.map { Mitglied(it.signatur, it.blatt) }
        val (neu, commit) = commit(g, g.mitglieder + neue)
        val welcome = signiert(
            Schreiber().text("GWE1").bytes(neu.id).zahl(neu.epoche).bytes(oeffentlicherSchluessel).mitglieder(neu.mitglieder)
                .siegelListe(neue.map { it.blatt to siegeln(it.blatt, siegelKontext("welcome", neu.id, neu.epoche), neu.geheimnis) })
                .fertig(),
        )
        return Triple(neu, commit, welcome)
    }

    /** The next epoch with a fresh secret, sealed to every remaining leaf except this device's own. */
    private fun commit(g: Gruppe, mitglieder: List<Mitglied>): Pair<Gruppe, ByteArray> {
        val neu = Gruppe(g.id, g.epoche + 1, zufall(32), g.blattGeheim, g.blattOeffentlich, mitglieder)
        val bisherige = g.mitglieder.map { it.blatt }
        val empfaenger = mitglieder.filter { m -> bisherige.any { it.contentEquals(m.blatt) } && !m.blatt.contentEquals(g.blattOeffentlich) }
        val commit = signiert(
            Schreiber().text("GCO1").bytes(g.id).zahl(neu.epoche).bytes(oeffentlicherSchluessel).mitglieder(mitglieder)
                .siegelListe(empfaenger.map { it.blatt to siegeln(it.blatt, siegelKontext("commit", g.id, neu.epoche), neu.geheimnis) })
                .fertig(),
        )
        return neu to commit
    }

    private fun commitVerarbeiten(g: Gruppe, nachricht: ByteArray): Verarbeitet {
        val inhalt = gepruefterInhalt(nachricht) { inhalt ->
            val absender = Leser(inhalt).art("GCO1").run { bytes(); zahl(); bytes() }
            if (g.mitglieder.none { it.signatur.contentEquals(absender) }) throw MlsFehler.Entschluesselung("Absender ist kein Mitglied")
            absender
        }
        val l = Leser(inhalt).art("GCO1")
        if (!l.bytes().contentEquals(g.id)) throw MlsFehler.Dekodierung("Commit einer anderen Gruppe")
        val epoche = l.zahl()
        val absender = garvadexKennungAusSchluessel(l.bytes())
        // A commit that was already applied (delivered twice) changes nothing.
        if (epoche <= g.epoche) return Verarbeitet(g.epoche.toULong(), absender, null)
        if (epoche != g.epoche + 1) throw MlsFehler.FalscheEpoche("Commit fuer Epoche $epoche, die Gruppe ist in ${g.epoche}")
        val mitglieder = l.mitglieder()
        val siegel = l.siegelListe().firstOrNull { it.first.contentEquals(g.blattOeffentlich) }
        if (siegel == null || mitglieder.none { it.blatt.contentEquals(g.blattOeffentlich) }) {
            // This device was removed: the group is gone for it.
            gruppeVergessen(g.id)
        } else {
            val geheimnis = entsiegeln(g.blattGeheim, g.blattOeffentlich, siegelKontext("commit", g.id, epoche), siegel.second)
            speichere(Gruppe(g.id, epoche, geheimnis, g.blattGeheim, g.blattOeffentlich, mitglieder))
        }
        return Verarbeitet(epoche.toULong(), absender, null)
    }

    private fun verschluesseln(g: Gruppe, klartext: ByteArray): ByteArray {
        val kopf = Schreiber().text("GAP1").bytes(g.id).zahl(g.epoche)
        val aad = kopf.fertig()
        val nonce = zufall(12)
        val innen = Schreiber().bytes(oeffentlicherSchluessel).bytes(klartext)
            .bytes(garvadexSignieren(geheimerSchluessel, anwendungsSignatur(g.id, g.epoche, klartext))).fertig()
        return kopf.bytes(nonce).bytes(aesGcm(true, anwendungsSchluessel(g.geheimnis), nonce, aad, innen)).fertig()
    }

    private fun entschluesseln(g: Gruppe, nachricht: ByteArray): Verarbeitet {
        val l = Leser(nachricht).art("GAP1")
        val id = l.bytes(); val epoche = l.zahl()
        if (!id.contentEquals(g.id)) throw MlsFehler.Dekodierung("Nachricht einer anderen Gruppe")
        if (epoche != g.epoche) throw MlsFehler.FalscheEpoche("Nachricht aus Epoche $epoche, die Gruppe ist in ${g.epoche}")
        val aad = Schreiber().text("GAP1").bytes(id).zahl(epoche).fertig()
        val nonce = l.bytes()
        val innen = Leser(aesGcm(false, anwendungsSchluessel(g.geheimnis), nonce, aad, l.bytes()))
        val absender = innen.bytes(); val klartext = innen.bytes(); val signatur = innen.bytes()
        // The sender is proven by its signature and by being a member of this epoch.
        if (g.mitglieder.none { it.signatur.contentEquals(absender) } ||
            !garvadexPruefeSignatur(absender, anwendungsSignatur(id, epoche, klartext), signatur)
        ) throw MlsFehler.Entschluesselung("Absender ist nicht nachgewiesen")
        return Verarbeitet(epoche.toULong(), garvadexKennungAusSchluessel(absender), klartext)
    }
}
