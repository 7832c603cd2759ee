package de.garvadex.core.protokoll

import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren
import org.json.JSONArray
import org.json.JSONObject

/**
 * Guardian-Einladungen als QR-Nutzlast. Schema:
 * `garvadex://guardian/<base64url(json)>`, Version 1.
 *
 * Eine Einladung trägt: Guardiancode, den erzeugenden Guardian
 * (Kennung + Anzeigename), Ablaufzeit und die angebotenen Kinder
 * (`childAccountId` + Klarname). Beigelegt wird eine Signatur des
 * Erstellers über den kanonischen Inhalt (ohne die Signatur selbst) — so
 * verifiziert der entgegennehmende Guardian, dass die Zulassungen vom
 * erzeugenden Guardian stammen und nicht unterwegs verfälscht wurden.
 */
object Einladungen {

    const val SCHEMA = "garvadex://guardian/"

    /**
     * Erzeugt eine signierte Einladung im Namen des Guardians [creatorIdentityId]
     * (geheimer Signierschlüssel [geheimerSchluessel]).
     */
    fun erzeuge(
        code: String,
        creatorIdentityId: String,
        creatorDisplayName: String,
        children: List<EingeladenesKind>,
        expiresAt: Long,
        geheimerSchluessel: ByteArray,
    ): Einladung {
        // Any change to the field order or format in signaturDaten makes every invitation signed
        // earlier fail pruefe.
        val signatur = garvadexSignieren(
            geheimerSchluessel,
            signaturDaten(code, creatorIdentityId, creatorDisplayName, children, expiresAt),
        )
        return Einladung(
            code = code,
            creatorIdentityId = creatorIdentityId,
            creatorDisplayName = creatorDisplayName,
            children = children,
            expiresAt = expiresAt,
            signature = signatur,
        )
    }

    /**
     * Kanonische Bytes des von der Signatur abgedeckten Inhalts — alle Felder
     * der Einladung außer der Signatur, in fester Sortierung und längen-
     * präfixiert, damit die Darstellung eindeutig ist.
     */
    private fun signaturDaten(
        code: String,
        creatorIdentityId: String,
        creatorDisplayName: String,
        children: List<EingeladenesKind>,
        expiresAt: Long,
    ): ByteArray = buildString {
        // The domain prefix keeps these bytes distinct from the guardian-left and child-left-nest
        // signatures, which use the same LEN:FIELD layout.
        append("garvadex/guardian-invitation/v1\n")
        // The length prefix counts UTF-16 chars, not bytes: code "ABCD" gives "4:ABCD\n", and the
        // name "Zoë" gives "3:Zoë\n" although it encodes to 4 UTF-8 bytes. This stays unambiguous
        // because signer and verifier count the same way.
        feld(code)
        feld(creatorIdentityId)
        feld(creatorDisplayName)
        feld(expiresAt.toString())
        // The count is signed too, so dropping or adding a child changes the bytes.
        feld(children.size.toString())
        // Jede Zulassung kommt als längenpräfixierter Block `childAccountId`,
        // `name` — in fester `childAccountId`-Sortierung, unabhängig davon,
        // in welcher Reihenfolge die Einladung sie führt. So bindet die
        // Signatur die Kinder ohne Zwischen-Trennzeichen (der Name darf also
        // ein Zeichen wie `,` oder Zeilenumbruch enthalten, ohne die Grenze
        // zwischen zwei Zulassungen zu verwischen) und ohne dass zwei
        // gleichwertige Listen zu verschiedenen Signaturen führen.
        children.sortedBy { it.childAccountId }.forEach { kind ->
            feld(kind.childAccountId)
            // sortedBy is stable, so entries with the same childAccountId stay in list order.
            feld(kind.name)
        }
    }.encodeToByteArray()

    /** Hängt ein Feld mit Längenpräfix an (`LEN:FELD\n`). */
    private fun StringBuilder.feld(wert: String): StringBuilder =
        append(wert.length).append(':').append(wert).append('\n')

    /** JSON-Form der Einladung (vor dem URL-Safe-Base64).
     *  `signature` ist die Roh-Base64-Kodierung (nicht URL-safe).
     *  `children` bleibt in der Reihenfolge erhalten, in der die Einladung
     *  sie führt — die Signatur deckt die Nutzlast immer sortiert ab, die
     *  QR darf die Zulassungen anzeigen, wie sie sind. */
    fun kodiere(einladung: Einladung): String = JSONObject().apply {
        put("v", 1)
        put("code", einladung.code)
        put("creatorIdentityId", einladung.creatorIdentityId)
        put("creatorDisplayName", einladung.creatorDisplayName)
        put("expiresAt", einladung.expiresAt)
        put(
            "children",
            JSONArray().apply {
                // The list order is free here because the signed bytes are sorted independently of
                // it.
                for (kind in einladung.children) {
                    put(JSONObject().apply {
                        put("childAccountId", kind.childAccountId)
                        put("name", kind.name)
                    })
                }
            },
        )
        // The signature is standard Base64 inside the JSON. qrInhalt then wraps the whole JSON in
        // base64url.
        put("signature", Base64Text.kodiere(einladung.signature))
    }.toString()

    /** QR-Inhalt: `garvadex://guardian/<base64url(json)>`. */
    fun qrInhalt(einladung: Einladung): String =
        SCHEMA + Base64Text.kodiereUrl(kodiere(einladung).encodeToByteArray())

    /**
     * Liest eine Einladung aus QR-Inhalt oder nacktem JSON. `null` bei nicht
     * lesbarer Nutzlast. Unlesbare Kinder-Einträge werden übersprungen.
     *
     * Die Signatur wird hier nicht geprüft; dafür gibt es [pruefe].
     */
    fun lies(inhalt: String): Einladung? {
        val json = inhalt.trim().let {
            when {
                // A payload with the scheme prefix that fails base64url or text decoding gives
                // null, just like any other unreadable input.
                it.startsWith(SCHEMA) ->
                    runCatching { it.removePrefix(SCHEMA).let(Base64Text::liesUrl).decodeToString() }.getOrNull()
                it.startsWith("{") -> it
                else -> null
            }
        } ?: return null
        val objekt = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // The value returned by Regeln.guardiancode is stored, not the raw string. When it returns
        // null, the whole invitation is rejected.
        val code = Regeln.guardiancode(objekt.optString("code")) ?: return null
        val kinder = objekt.optJSONArray("children") ?: return null
        val children = buildList {
            for (i in 0 until kinder.length()) {
                // Entries without a childAccountId are skipped, and a missing name becomes "". A
                // skipped entry changes the signed count, so pruefe then returns false.
                val k = kinder.optJSONObject(i)
                    ?.takeIf { it.optString("childAccountId").isNotBlank() }
                    ?.let { EingeladenesKind(it.optString("childAccountId"), it.optString("name")) }
                    ?: continue
                add(k)
            }
        }
        // An invitation that offers no child is rejected outright.
        if (children.isEmpty()) return null
        val signature = runCatching { Base64Text.lies(objekt.optString("signature")) }.getOrNull()
            ?: return null
        // Missing creator fields become empty strings and a missing expiresAt becomes 0 (the
        // org.json opt defaults). They are still covered by the signature check.
        return Einladung(
            code = code,
            creatorIdentityId = objekt.optString("creatorIdentityId"),
            creatorDisplayName = objekt.optString("creatorDisplayName"),
            children = children,
            expiresAt = objekt.optLong("expiresAt"),
            signature = signature,
        )
    }

    /**
     * Prüft eine Einladung gegen den öffentlichen Signierschlüssel des
     * angegebenen Erstellers: Kennung des Erstellers stimmt, die angebotenen
     * Kinder sind genau die erwarteten und die Signatur ist gültig.
     */
    fun pruefe(
        einladung: Einladung,
        creatorIdentityId: String,
        creatorPublicKey: ByteArray,
        childAccountIds: List<String>,
    ): Boolean {
        // The cheap checks run before the signature check.
        if (einladung.creatorIdentityId != creatorIdentityId) return false
        // This compare ignores order but counts duplicates: ["a","a"] does not match ["a"].
        if (einladung.children.map { it.childAccountId }.sorted() != childAccountIds.sorted()) return false
        return garvadexPruefeSignatur(
            creatorPublicKey,
            signaturDaten(
                einladung.code,
                einladung.creatorIdentityId,
                einladung.creatorDisplayName,
                einladung.children,
                einladung.expiresAt,
            ),
            einladung.signature,
        )
    }

    /**
     * Klartext für den Teilen-Dialog: Ersteller, Kinder, Guardiancode und
     * der QR-Inhalt darunter.
     */
    fun teiltext(einladung: Einladung): String = buildString {
        // The children appear by name in the invitation's own order.
        append(einladung.creatorDisplayName)
            .append(" lädt dich als weiteren Guardian ein für: ")
            .append(einladung.children.joinToString(", ") { it.name })
            .append(".\n\nGuardiancode: ")
            .append(Regeln.guardiancodeAnzeige(einladung.code))
            .append("\n\nIn Garvadex Guard unter „Guardiancode einlösen“ eingeben. Als Guardian übernimmst ")
            .append("du dieselbe Verantwortung: Freigabestufen, Namen und Verwaltung.\n\n")
            .append(qrInhalt(einladung))
    }
}
