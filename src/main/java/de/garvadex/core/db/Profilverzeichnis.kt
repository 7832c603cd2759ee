/*
 * Keeps the child device's profile directory in one Datenbank: at most one unfinished pairing in
 * offene_kopplung and one row per profile in profil, each row also holding the database name,
 * database password and identity secret needed to open that profile. Pairing progress is saved by
 * writing a whole updated OffeneKopplung again with setzeOffeneKopplung, and verwirfOffeneKopplung
 * drops that row. Profiles are written whole by setzeProfil and read back through alsProfil. Enums
 * are stored by their names and booleans as 1 or 0.
 */
package de.garvadex.core.db

import android.content.ContentValues
import android.database.Cursor

import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.Profile
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice

/** Ein Profil auf dem Gerät mit dem, was zum Öffnen seiner Datenbank und Kennung nötig ist. */
data class ProfilEintrag(
    val profil: Profile,
    val dbName: String,
    val dbPasswort: ByteArray,
    val kennungsgeheimnis: ByteArray,
)

/** Eine angefangene Kopplung: vom Server angenommen, aber noch kein Profil. */
data class OffeneKopplung(
    val identityId: String,
    val deviceId: String,
    val childAccountId: String,
    val supervisionGroupId: String,
    val kennungsgeheimnis: ByteArray,
    val dbName: String,
    val dbPasswort: ByteArray,
    val pinKind: PinKind?,
    val pinHash: ByteArray?,
    val pinSalt: ByteArray?,
    val childName: String?,
    val rulesReceived: Boolean,
    val beantragtAm: Long,
) {
    /** Die PIN ist (zweimal gleich) festgelegt. */
    val pinGesetzt: Boolean get() = pinKind != null && pinHash != null && pinSalt != null

    /** Name und Regeln des Kindes sind vom Guard angekommen. */
    val vomGuardEmpfangen: Boolean get() = rulesReceived && childName != null
}

/** Das Verzeichnis der Profile auf dem Kindgerät und die angefangene Kopplung. */
class Profilverzeichnis(private val db: Datenbank) {

    /**
     * Column indexes follow the SELECT order. Indexes 7 to 10 stay NULL until the PIN and the
     * guard's data arrive, so each one is checked with isNull first. A stored pin_kind that no
     * longer names a PinKind constant makes valueOf throw.
     */
    fun offeneKopplung(): OffeneKopplung? = db.liesEines(
        """SELECT identity_id, device_id, child_account_id, supervision_group_id, kennungsgeheimnis, db_name,
                  db_passwort, pin_kind, pin_hash, pin_salt, child_name, rules_received, beantragt_am
           FROM offene_kopplung WHERE id = 1""",
    ) { c ->
        OffeneKopplung(
            c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getBlob(4), c.getString(5),
            c.getBlob(6), if (c.isNull(7)) null else PinKind.valueOf(c.getString(7)),
            if (c.isNull(8)) null else c.getBlob(8), if (c.isNull(9)) null else c.getBlob(9),
            if (c.isNull(10)) null else c.getString(10), c.getInt(11) != 0, c.getLong(12),
        )
    }

    /** Es gibt höchstens eine angefangene Kopplung: sie steht immer in Zeile 1. */
    fun setzeOffeneKopplung(k: OffeneKopplung) = db.schreibe("offene_kopplung", ContentValues().apply {
        // The fixed id 1 is the row that both the read and the delete select, so every write
        // targets the single pairing row.
        put("id", 1); put("identity_id", k.identityId); put("device_id", k.deviceId)
        put("child_account_id", k.childAccountId); put("supervision_group_id", k.supervisionGroupId)
        put("kennungsgeheimnis", k.kennungsgeheimnis); put("db_name", k.dbName); put("db_passwort", k.dbPasswort)
        // A null PinKind is stored as NULL rather than as a name, so after a reload pinGesetzt
        // stays false until all three PIN fields are present.
        put("pin_kind", k.pinKind?.name); put("pin_hash", k.pinHash); put("pin_salt", k.pinSalt)
        put("child_name", k.childName); put("rules_received", if (k.rulesReceived) 1 else 0)
        put("beantragt_am", k.beantragtAm)
    })

    /**
     * Deletes row 1, so offeneKopplung afterwards finds no row to read.
     */
    fun verwirfOffeneKopplung() {
        db.entferne("offene_kopplung", "id = 1")
    }

    /** Alle Profile, ältestes zuerst. */
    fun profile(): List<ProfilEintrag> = db.lies(
        """SELECT identity_id, device_id, child_account_id, name, supervision_group_id, pin_kind, pin_hash, pin_salt,
                  read_along, media_control, send_media, send_voice, save_to_device, angelegt_am, signed_out,
                  db_name, db_passwort, kennungsgeheimnis
           FROM profil ORDER BY angelegt_am, identity_id""",
    ) { c -> ProfilEintrag(alsProfil(c), c.getString(15), c.getBlob(16), c.getBlob(17)) }

    /** Legt das Profil an oder ersetzt es (Schlüssel: identityId). */
    fun setzeProfil(e: ProfilEintrag) = db.schreibe("profil", ContentValues().apply {
        val p = e.profil
        put("identity_id", p.identityId); put("device_id", p.deviceId); put("child_account_id", p.childAccountId)
        put("name", p.name); put("supervision_group_id", p.supervisionGroupId); put("pin_kind", p.pinKind.name)
        put("pin_hash", p.pinHash); put("pin_salt", p.pinSalt)
        put("read_along", if (p.rules.readAlong) 1 else 0); put("media_control", if (p.rules.mediaControl) 1 else 0)
        // SendMedia and SendVoice are stored by name and come back through valueOf in alsProfil,
        // so renaming a constant makes stored profiles unreadable.
        put("send_media", p.rules.sendImagesAndVideos.name); put("send_voice", p.rules.sendVoice.name)
        put("save_to_device", if (p.rules.saveToDevice) 1 else 0)
        put("angelegt_am", p.angelegtAm); put("signed_out", if (p.signedOut) 1 else 0)
        // These three values come from the ProfilEintrag, not from the Profile, and profile()
        // reads them back at indexes 15 to 17.
        put("db_name", e.dbName); put("db_passwort", e.dbPasswort); put("kennungsgeheimnis", e.kennungsgeheimnis)
    })

    /**
     * Only signed_out changes. An identityId that matches no row updates nothing.
     */
    fun setzeAbgemeldet(identityId: String, abgemeldet: Boolean) {
        db.aendere("profil", ContentValues().apply { put("signed_out", if (abgemeldet) 1 else 0) },
            "identity_id = ?", identityId)
    }

    /**
     * Only the directory row is removed here. This method does not touch the profile's own
     * database named in db_name.
     */
    fun entferneProfil(identityId: String) {
        db.entferne("profil", "identity_id = ?", identityId)
    }

    /**
     * Reads indexes 0 to 14 in the column order of the SELECT in profile(). Changing that SELECT
     * must not shift these positions or the three that follow.
     */
    private fun alsProfil(c: Cursor) = Profile(
        identityId = c.getString(0), deviceId = c.getString(1), childAccountId = c.getString(2),
        name = c.getString(3), supervisionGroupId = c.getString(4), pinKind = PinKind.valueOf(c.getString(5)),
        pinHash = c.getBlob(6), pinSalt = c.getBlob(7),
        rules = Rules(
            readAlong = c.getInt(8) != 0, mediaControl = c.getInt(9) != 0,
            sendImagesAndVideos = SendMedia.valueOf(c.getString(10)), sendVoice = SendVoice.valueOf(c.getString(11)),
            saveToDevice = c.getInt(12) != 0,
        ),
        angelegtAm = c.getLong(13), signedOut = c.getInt(14) != 0,
    )
}
