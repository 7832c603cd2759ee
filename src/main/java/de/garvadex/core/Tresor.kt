package de.garvadex.core

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * Die Geheimnisse der App (Kennungsgeheimnis, Datenbankpasswort, Geräte-Kennung …), je Name
 * eine Datei im privaten Speicher der App, der nicht ins Backup geht.
 */
class Tresor(context: Context) {
    private val verzeichnis = File(context.applicationContext.noBackupFilesDir, "tresor")

    /** Der Wert unter [name] oder `null`, wenn keiner abgelegt ist. */
    @Synchronized
    fun lies(name: String): ByteArray? = datei(name).takeIf { it.isFile }?.readBytes()

    /** Legt [wert] unter [name] ab und ersetzt einen bisherigen Wert. */
    @Synchronized
    fun schreibe(name: String, wert: ByteArray) {
        verzeichnis.mkdirs()
        // Written beside the target and renamed over it, so a crash never leaves half a secret.
        val neu = File(verzeichnis, "$name.neu")
        neu.writeBytes(wert)
        if (!neu.renameTo(datei(name))) error("Der Tresor lässt sich nicht schreiben.")
    }

    /** Ein zufälliges Geheimnis aus [laenge] Bytes, beim ersten Aufruf erzeugt und dann beständig. */
    @Synchronized
    fun geheimnis(name: String, laenge: Int = 32): ByteArray =
        lies(name) ?: ByteArray(laenge).also { SecureRandom().nextBytes(it); schreibe(name, it) }

    private fun datei(name: String) = File(verzeichnis, name)
}
