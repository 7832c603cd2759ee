package de.garvadex.core.daten

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Prüft und formt Eingaben: Namen, Texte, Codes und PINs. `null` heißt: nicht zulässig. */
object Regeln {
    /** QR-Inhalt eines Kopplungscodes: `garvadex://pairing/<code>`. */
    const val KOPPLUNG_SCHEMA = "garvadex://pairing/"

    const val MAX_TEXT = 4000
    const val MAX_BEGLEITTEXT = 200
    const val MAX_TRENNUNGSGRUND = 500
    const val PIN_LAENGE = 4

    // Guardian codes avoid look-alike characters (0/O, 1/I/L).
    private const val CODE_ZEICHEN = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val GUARDIANCODE_LAENGE = 12
    private const val PIN_RUNDEN = 60_000
    private val zufall = SecureRandom()

    /** Ein Anzeige-, Kind- oder Gruppenname: ohne Rand, nicht leer. */
    fun name(eingabe: String): String? = eingabe.trim().ifBlank { null }

    /** Ein eigener Name gegenüber einem Kind; leer heißt: keiner (der allgemeine gilt). */
    fun nameJeKind(eingabe: String): String? = name(eingabe)

    /** Ein Nachrichtentext: nicht leer und höchstens [MAX_TEXT] Zeichen. */
    fun text(eingabe: String): String? = eingabe.trim().takeIf { it.isNotEmpty() && it.length <= MAX_TEXT }

    fun begleittextZulaessig(eingabe: String): Boolean = eingabe.trim().length <= MAX_BEGLEITTEXT

    fun begleittext(eingabe: String): String? = eingabe.trim().ifBlank { null }

    fun trennungsgrundZulaessig(eingabe: String): Boolean = eingabe.trim().length <= MAX_TRENNUNGSGRUND

    fun trennungsgrund(eingabe: String): String? = eingabe.trim().ifBlank { null }

    /** Ein Kopplungscode: acht Buchstaben oder Ziffern; Leerzeichen und Striche zählen nicht. */
    fun kopplungscode(eingabe: String): String? =
        normiert(eingabe).takeIf { it.length == 8 && it.all { c -> c in 'A'..'Z' || c in '0'..'9' } }

    /** Der Kopplungscode aus dem Inhalt eines QR-Codes mit [KOPPLUNG_SCHEMA]. */
    fun kopplungscodeAusQr(inhalt: String): String? {
        val text = inhalt.trim()
        if (!text.startsWith(KOPPLUNG_SCHEMA, ignoreCase = true)) return null
        return kopplungscode(text.substring(KOPPLUNG_SCHEMA.length))
    }

    /** Ein Guardiancode: zwölf Zeichen aus [CODE_ZEICHEN], gleich wie geschrieben. */
    fun guardiancode(eingabe: String): String? =
        normiert(eingabe).takeIf { it.length == GUARDIANCODE_LAENGE && it.all { c -> c in CODE_ZEICHEN } }

    /** Die Anzeige eines Guardiancodes in Vierergruppen, z. B. `ABCD-EFGH-JKMN`. */
    fun guardiancodeAnzeige(code: String): String = code.chunked(4).joinToString("-")

    fun neuerGuardiancode(): String =
        String(CharArray(GUARDIANCODE_LAENGE) { CODE_ZEICHEN[zufall.nextInt(CODE_ZEICHEN.length)] })

    /** Eine PIN hat genau [PIN_LAENGE] Stellen, jede eine Ziffer (0–9) oder eines der Bilder (0–8). */
    fun pinGueltig(pin: List<Int>, art: PinKind): Boolean {
        val stellen = if (art == PinKind.Ziffern) 0..9 else 0..8
        return pin.size == PIN_LAENGE && pin.all { it in stellen }
    }

    fun neuesSalt(): ByteArray = ByteArray(16).also { zufall.nextBytes(it) }

    /** PBKDF2 (HMAC-SHA-256) über Art und Stellen der PIN mit dem Salz des Profils. */
    fun pinHash(pin: List<Int>, art: PinKind, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec("${art.name}:${pin.joinToString(",")}".toCharArray(), salt, PIN_RUNDEN, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    fun pinPasst(pin: List<Int>, art: PinKind, salt: ByteArray, hash: ByteArray): Boolean =
        pinGueltig(pin, art) && MessageDigest.isEqual(pinHash(pin, art, salt), hash)

    private fun normiert(eingabe: String): String =
        eingabe.filterNot { it.isWhitespace() || it == '-' }.uppercase()
}
