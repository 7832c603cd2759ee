// Stand-in for the maker's native MLS library (core.mls), which can't be had: own code on the JDK's crypto.
package de.garvadex.core.mls

/** Fehler der MLS-Schicht. */
sealed class MlsFehler(meldung: String) : Exception(meldung) {
    /** Ein Schluessel hat die falsche Laenge oder Form. */
    class Schluessel(meldung: String) : MlsFehler(meldung)
    /** Bytes lassen sich nicht lesen. */
    class Dekodierung(meldung: String) : MlsFehler(meldung)
    /** Die Gruppe ist hier nicht bekannt. */
    class GruppeUnbekannt(meldung: String) : MlsFehler(meldung)
    /** Die Gruppe gibt es hier schon. */
    class GruppeVorhanden(meldung: String) : MlsFehler(meldung)
    /** Die Nachricht passt nicht zur Epoche der Gruppe. */
    class FalscheEpoche(meldung: String) : MlsFehler(meldung)
    /** Entschluesseln oder Pruefen ist gescheitert. */
    class Entschluesselung(meldung: String) : MlsFehler(meldung)
}
