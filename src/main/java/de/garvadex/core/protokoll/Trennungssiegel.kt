/*
 * Builds and opens a confidential record of a contact separation in two signed layers.
 * unterschreibe signs operation, contact and actor fields into a Hinweis; schliesse requires that
 * Hinweis, adds a second signature over the target device id and the reason, and seals the JSON to
 * one KeyPackage under a context of device, operation and contact. oeffne rebuilds that context
 * from its own arguments, reads Angaben back, and returns them only if the ids match and both
 * signatures verify with the carried key.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSiegeln
import de.garvadex.core.mls.garvadexSignieren
import org.json.JSONObject

/**
 * Trennung eines Kinderkontakts: der Handelnde unterschreibt seine Angaben (Hinweis) und siegelt
 * sie samt Grund vertraulich an je ein KeyPackage der Geräte der Gegenseite.
 */
object Trennungssiegel {

    /** Öffentlicher Schlüssel und Signatur des Handelnden über die Angaben (ohne Grund). */
    class Hinweis(val oeffentlicherSchluessel: ByteArray, val signatur: ByteArray)

    /**
     * reason stays outside the notice signature; hinweis is null until unterschreibe fills it, and
     * schliesse refuses Angaben without it.
     */
    data class Angaben(
        val operationId: String,
        val contactId: String,
        val actorIdentityId: String,
        val actorDisplayName: String,
        val reason: String? = null,
        val hinweis: Hinweis? = null,
    )

    /**
     * Returns a copy and leaves the passed Angaben as they were; the public key is stored as
     * given, and only hinweisEcht on the reading side ties it to actorIdentityId.
     */
    fun unterschreibe(angaben: Angaben, oeffentlicherSchluessel: ByteArray, geheimerSchluessel: ByteArray): Angaben =
        angaben.copy(
            hinweis = Hinweis(
                oeffentlicherSchluessel,
                garvadexSignieren(
                    geheimerSchluessel,
                    daten(angaben.operationId, angaben.contactId, angaben.actorIdentityId, angaben.actorDisplayName),
                ),
            ),
        )

    /**
     * Siegelt unterschriebene Angaben an das KeyPackage [targetKeyPackage] des Geräts
     * [targetDeviceId]; [geheimerSchluessel] unterschreibt das ganze Siegel samt Grund.
     */
    fun schliesse(angaben: Angaben, targetDeviceId: String, targetKeyPackage: ByteArray, geheimerSchluessel: ByteArray): ByteArray {
        /**
         * Throws IllegalArgumentException for Angaben that did not pass through unterschreibe.
         */
        val hinweis = requireNotNull(angaben.hinweis) { "Die Angaben sind nicht unterschrieben." }
        /**
         * A missing reason is left out of the JSON but signed as an empty field. Because
         * siegelDaten includes targetDeviceId, sealing the same Angaben for two devices gives two
         * different seal signatures.
         */
        val inhalt = JSONObject()
            .put("operationId", angaben.operationId)
            .put("contactId", angaben.contactId)
            .put("actorIdentityId", angaben.actorIdentityId)
            .put("actorDisplayName", angaben.actorDisplayName)
            .apply { angaben.reason?.let { put("reason", it) } }
            .put("actorSigningPublicKey", Base64Text.kodiere(hinweis.oeffentlicherSchluessel))
            .put("signature", Base64Text.kodiere(hinweis.signatur))
            .put("sealSignature", Base64Text.kodiere(garvadexSignieren(geheimerSchluessel, siegelDaten(angaben, targetDeviceId))))
        /**
         * oeffne passes a context built by the same kontext function from its own device id,
         * operationId and contactId.
         */
        return garvadexSiegeln(
            targetKeyPackage,
            kontext(targetDeviceId, angaben.operationId, angaben.contactId),
            inhalt.toString().encodeToByteArray(),
        )
    }

    /**
     * Öffnet ein Siegel an eines der eigenen KeyPackages: [siegel] ist das Siegel,
     * [keyPackage] das KeyPackage, an das es ging. `null`, wenn es sich nicht öffnen
     * lässt oder nicht zu Vorgang und Handelndem passt.
     */
    fun oeffne(
        mls: MlsSitzung,
        siegel: ByteArray,
        keyPackage: ByteArray,
        eigeneGeraeteId: String,
        operationId: String,
        contactId: String,
        actorIdentityId: String,
    ): Angaben? = runCatching {
        // A failing open or a missing JSON field throws inside runCatching and ends as null.
        val o = JSONObject(
            mls.siegelOeffnen(keyPackage, kontext(eigeneGeraeteId, operationId, contactId), siegel)
                .decodeToString(),
        )
        // An absent reason and a JSON null both become null, since org.json's isNull is true for a
        // missing key.
        val angaben = Angaben(
            o.getString("operationId"),
            o.getString("contactId"),
            o.getString("actorIdentityId"),
            o.getString("actorDisplayName"),
            o.takeUnless { it.isNull("reason") }?.getString("reason"),
            Hinweis(Base64Text.lies(o.getString("actorSigningPublicKey")), Base64Text.lies(o.getString("signature"))),
        )
        // Cannot be null: the Hinweis was constructed just above.
        val hinweis = angaben.hinweis!!
        angaben.takeIf {
            // Both signatures are checked with the same carried key, and hinweisEcht first
            // requires that key to derive actorIdentityId, so the seal signature only counts for
            // that actor.
            it.operationId == operationId && it.contactId == contactId && it.actorIdentityId == actorIdentityId &&
                hinweisEcht(operationId, contactId, actorIdentityId, it.actorDisplayName, hinweis.oeffentlicherSchluessel, hinweis.signatur) &&
                garvadexPruefeSignatur(
                    hinweis.oeffentlicherSchluessel,
                    siegelDaten(it, eigeneGeraeteId),
                    Base64Text.lies(o.getString("sealSignature")),
                )
        }
    }.getOrNull()

    /** Hat der Handelnde diesen Trennungshinweis unterschrieben? Kennung und Schlüssel müssen passen. */
    fun hinweisEcht(
        operationId: String,
        contactId: String,
        actorIdentityId: String,
        actorDisplayName: String,
        actorSigningPublicKey: ByteArray,
        signature: ByteArray,
    ): Boolean =
        runCatching { garvadexKennungAusSchluessel(actorSigningPublicKey) }.getOrNull() == actorIdentityId &&
            garvadexPruefeSignatur(actorSigningPublicKey, daten(operationId, contactId, actorIdentityId, actorDisplayName), signature)

    // The reason is not in the notice signature: ChildContactSeparated carries no reason.
    private fun daten(operationId: String, contactId: String, actorIdentityId: String, actorDisplayName: String): ByteArray =
        buildString {
            append("garvadex/contact-separated/v1\n")
            feld(operationId)
            feld(contactId)
            feld(actorIdentityId)
            feld(actorDisplayName)
        }.encodeToByteArray()

    /**
     * An absent reason is signed as an empty field, so null and "" give the same text here, unlike
     * the "-"/"+id" form in GruppenStand.
     */
    private fun siegelDaten(angaben: Angaben, geraeteId: String): ByteArray = buildString {
        append("garvadex/separation-seal/v1\n")
        feld(geraeteId)
        feld(angaben.operationId)
        feld(angaben.contactId)
        feld(angaben.actorIdentityId)
        feld(angaben.actorDisplayName)
        feld(angaben.reason.orEmpty())
    }.encodeToByteArray()

    /**
     * Built the same way on both sides: schliesse uses the target's device id, oeffne its own.
     */
    private fun kontext(geraeteId: String, operationId: String, contactId: String): ByteArray =
        buildString {
            append("garvadex/separation-seal-context/v1\n")
            feld(geraeteId)
            feld(operationId)
            feld(contactId)
        }.encodeToByteArray()

    /**
     * The length prefix keeps field borders fixed, so adjacent values cannot shift into one
     * another.
     */
    private fun StringBuilder.feld(wert: String): StringBuilder =
        append(wert.length).append(':').append(wert).append('\n')
}
