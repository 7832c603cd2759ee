package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Kontaktvorgang
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.OffenerCode
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Empfang
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Trennungssiegel
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Der Kern der Eltern-Rolle: Guardcodes, Kinder-Kontakte erstellen
 * und trennen, nur die Lese-Spiegelung von Kinder-Chats.
 */
class GuardKern(
  private val ablage: GuardAblage,
  private val api: ApiClient,
  private val pairing: ElternKopplung,
  private val log: AppLog?,
  maxBlob: Int = ApiClient.MAX_MESSAGE_BLOB_BYTES,
  private val geheimerSchluessel: ByteArray,
  private val abgleiche: Abgleiche<GuardAbgleich>,
) : AutoCloseable {

  /**
   * Public entry points check this first and refuse, or return nothing, while it is false.
   */
  private val offen = AtomicBoolean(true)

  // -- Kinder verbinden ---------------------------------------------------------

  /** Verbindet zwei Kinder zu einem Kinder-Kontakt (Connect). */
  fun kinderVerbinden(kindId: String, anderesKindId: String): Handlung<Unit> {
    if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    // A child cannot be connected to itself.
    if (kindId == anderesKindId) return Handlung.Abgelehnt("Ein Kind wird nicht Kontakt seiner selbst.")
    val eines = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
    val anderes = ablage.kind(anderesKindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
    // Both children need a coupled device.
    if (!eines.hatProfil || !anderes.hatProfil) {
      return Handlung.Abgelehnt("Ein Kind ohne gekoppeltes Gerät bekommt keine Kontakte.")
    }
    // Die Gruppe wird fuer das Kind mit der groesseren Kennung vorgeschlagen.
    val initiator = if (kindId < anderesKindId) anderesKindId else kindId
    val opId = Hex.neueKennzeichnung()
    val paar = JSONArray(listOf(kindId, anderesKindId))
    val vorgang = Kontaktvorgang(
      operationId = opId, kind = "Connect",
      profileAccountId = kindId, contactId = "", createdAt = System.currentTimeMillis(),
      peerChildName = anderes.name, peerChildId = anderesKindId,
    )
    // For children "a" and "b", peerChildId is "b" in whichever order the ids were passed. The
    // group id is new on every call.
    val rumpf = JSONObject().put("kind", "Connect")
      .put("childIds", paar)
      .put(
        "proposedGroups",
        JSONArray().put(
          JSONObject().put("peerChildId", initiator)
            .put("groupId", Hex.neueKennzeichnung())
        )
      )
    return kontaktvorgangBeginnen(vorgang, rumpf)
  }

  // -- Kinder-Kontakte ----------------------------------------------------------

  /** Trennt einen Kinder-Kontakt; der Verlauf bleibt lesbar. */
  fun kontaktTrennen(kontakt: Kinderkontakt, mitteilung: String): Handlung<Unit> {
    if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    if (!Regeln.trennungsgrundZulaessig(mitteilung)) {
      return Handlung.Abgelehnt("Die Mitteilung hat höchstens 500 Zeichen.")
    }
    if (!kontakt.verbunden) return Handlung.Abgelehnt("Dieser Kontakt ist bereits getrennt.")
    val opId = Hex.neueKennzeichnung()
    // If no reason is derived from the message, the operation keeps an empty body.
    val vorgang = Kontaktvorgang(
      operationId = opId, kind = "Separate",
      profileAccountId = kontakt.childAccountId, contactId = "",
      createdAt = System.currentTimeMillis(),
      peerChildName = kontakt.peerName, peerChildId = kontakt.peerChildId,
      separateAtContactId = kontakt.contactId, body = Regeln.trennungsgrund(mitteilung) ?: "",
    )
    // The request carries only the contact id.
    val rumpf = JSONObject().put("kind", "Separate").put("contactId", kontakt.contactId)
    return kontaktvorgangBeginnen(vorgang, rumpf)
  }

  /**
   * Liefert die noch fehlenden Siegel an die Zielgeraete des Vorgangs ab.
   * Geraete, deren Siegel sich nicht schliessen laesst, werden uebergangen.
   * Liefert den neuen Stand vom Server oder sonst den bisherigen.
   */
  private fun siegelAbliefern(vorgang: Kontaktvorgang, stand: JSONObject): JSONObject {
    // Without seal targets, the state is returned unchanged.
    val ziele = stand.optJSONArray("sealTargets") ?: return stand
    val angaben = eigeneTrennungsangaben(vorgang)
    val siegel = JSONArray()
    for (i in 0 until ziele.length()) {
      val ziel = ziele.getJSONObject(i)
      // Targets already sealed are skipped, so a repeated call delivers only the missing seals.
      if (ziel.optBoolean("sealed")) continue
      val geraetId = ziel.getString("deviceId")
      // A bad key package or a failed seal skips only this device, not the whole delivery.
      val verpackung = runCatching {
        Trennungssiegel.schliesse(
          angaben = angaben,
          targetDeviceId = geraetId,
          targetPublicKey = Base64.decode(ziel.getString("keyPackage"), Base64.NO_WRAP),
          abweisSchluessel = geheimerSchluessel,
        )
      }.getOrNull() ?: continue
      siegel.put(
        JSONObject().put("deviceId", geraetId)
          .put("seal", Base64.encodeToString(verpackung, Base64.NO_WRAP))
      )
    }
    // With nothing to deliver, no request is sent.
    if (siegel.length() == 0) return stand
    // On any result other than success, the previous state is kept.
    return when (val e = api.put("/contact-operations/${vorgang.operationId}/seals",
      JSONObject().put("seals", siegel))) {
      is ApiErgebnis.Erfolg -> e.wert as JSONObject
      else -> stand
    }
  }

  // -- Spiegelung der Kinder-Chats (Nur-Lesen) ---------------------------------

  /**
   * Verarbeitet eine entschluesselte Nachricht eines Kinder-Kontakt-Chats.
   * Liefert ``true``, wenn die Nachricht hier behandelt wurde.
   */
  private fun kontaktgespraechEmpfang(e: Empfang): Boolean {
    when (val n = e.nutzlast) {
      is Nutzlast.ContactInit -> {
        ablage.setzeKontaktnamen(e.gruppe, n.childAId, n.childAName, n.childBId, n.childBName)
        return true
      }
      is Nutzlast.TextMessage -> return spiegelText(e.gruppe, e.absenderKennung, n)
      is Nutzlast.MediaMessage -> return spiegelMedien(e, n)
      is Nutzlast.MediaReviewState -> return spiegelPruefstand(e, n)
      is Nutzlast.DeliveryReceipt -> return ablage.kinderkontakteZuGruppe(e.gruppe).isNotEmpty()
      is Nutzlast.ChildLeftNest -> return kontaktNestVerlassen(e.gruppe, n, e.angenommenAt)
      is Nutzlast.ChildContactSeparated -> {
        // Nur ein echt signierter Trennungshinweis wird uebernommen.
        if (Trennungssiegel.hinweisEcht(n.operationId, n.contactId, n.actorIdentityId,
            n.actorDisplayName, n.actorSigningPublicKey, n.signature)
        ) {
          // The separation is stored before the mapping check, so it is kept even when the group
          // is not yet known locally.
          ablage.setzeGetrenntVon(e.gruppe, n.actorDisplayName)
          if (ablage.kinderkontakteZuGruppe(e.gruppe).isEmpty()) {
            abgleiche.verlange("Kinder-Gespraech noch unbekannt", GuardAbgleich.Kontakte)
          }
          gespraechGetrennt(e.gruppe, n.operationId)
        }
        // The message counts as handled even when the signature check fails, so an unsigned notice
        // is dropped and not passed on.
        return true
      }
      else -> return false
    }
  }

  /** Spiegelt den Text eines entschluesselten Kinder-Kontakt-Chats. */
  private fun spiegelText(gruppe: String, absender: String, n: Nutzlast.TextMessage): Boolean {
    // This is a var because it is read again after a sync is requested, and absenderBekannt() then
    // checks the new list.
    var zuordnungen = ablage.kinderkontakteZuGruppe(gruppe)
    // Bekannt ist ein Profil des Partnerkindes oder eines der eigenen Kinder.
    fun absenderBekannt() = zuordnungen.any { k ->
      absender in k.peerProfileIds ||
        ablage.kind(k.childAccountId)?.profiles?.any { it.identityId == absender } == true
    }
    if (zuordnungen.isEmpty() || !absenderBekannt()) {
      // Unbekannte Gruppe oder unbekannter Absender: Kinder-Gespraeche abgleichen.
      abgleiche.verlange("Kinder-Gespraech oder Profil noch unbekannt", GuardAbgleich.Kontakte)
      // Read again after requesting the sync, in case the mapping for the group is present now.
      zuordnungen = ablage.kinderkontakteZuGruppe(gruppe)
    }
    // Only an unknown group yields false. Once the group is known, the message is consumed here,
    // mirrored or not.
    if (zuordnungen.isEmpty()) return false
    // Gespiegelt wird nur der Text eines Kindes unter seinem eigenen, bekannten Profil.
    if (n.senderIdentityId == absender &&
      n.senderRole == SenderRole.Child &&
      zuordnungen.any { it.chatId == n.chatId } &&
      absenderBekannt()
    ) {
      // A message id already stored in this chat is not written again, so repeated delivery
      // changes nothing.
      if (ablage.nachricht(n.chatId, n.messageId) != null) return true
      ablage.setzeNachricht(Message(n.messageId, n.chatId, ChatKind.Direct, n.senderIdentityId,
        SenderRole.Child, n.sentAt, n.text, MessageState.Sent, null))
      return true
    }
    // A text from a known group that fails the checks above is dropped but still counts as
    // handled.
    return true
  }

  /**
   * Aktualisiert die Kontakte aller Kinder mit Profil. Liefert ``false``,
   * wenn dabei fuer eines davon keine Verbindung bestand.
   */
  private fun kontakteAktualisierenAlle(): Boolean =
    ablage.kinder()
      .filter { it.hatProfil }
      .map { kontakteAktualisieren(it.id) !is Handlung.KeineVerbindung }
      .all { it }

  /** Die gespiegelten Kinder-Kontakt-Chats eines Kindes. */
  fun kinderChats(kindId: String): List<ChatSicht> {
    if (!offen.get()) return emptyList()
    return ablage.kinderkontakte(kindId).mapNotNull { kontaktSicht(it.chatId) }
  }

  /** Die Lese-Sicht eines Kinder-Kontakt-Chats, oder ``null``, wenn das eigene Kind fehlt. */
  private fun kontaktSicht(chatId: String): ChatSicht? {
    val zuordnungen = ablage.kinderkontakteZuChat(chatId)
    // The first mapping decides which child is the own one and which peer name is shown.
    val erste = zuordnungen.firstOrNull() ?: return null
    val kinder = zuordnungen.mapNotNull { ablage.kind(it.childAccountId) }
    val eigenesKind = kinder.firstOrNull { it.id == erste.childAccountId } ?: return null
    // Mirroring counts as off unless at least one of the mapped children has readAlong set.
    val mitlesenAus = kinder.none { it.rules.readAlong }
    val nestVerlassen = zuordnungen.any { it.nestVerlassen } ||
      ablage.gespraeche.gespraech(erste.groupId)?.nestLeftOperationId != null
    val peerName = erste.peerName
    val anderes = if (peerName.isBlank()) "einem Kinderkontakt" else peerName
    // The order matters: leaving the nest outranks separation, and separation outranks read-along
    // being off.
    val status = when {
      nestVerlassen -> "Der Verlauf bleibt lesbar."
      !erste.verbunden && erste.separatedByName.isNotBlank() ->
        "Getrennt von ${erste.separatedByName} \u2013 der Verlauf bleibt lesbar."
      !erste.verbunden -> "Getrennt \u2013 der Verlauf bleibt lesbar."
      mitlesenAus -> "Gespiegelt \u2013 Mitlesen ist ausgeschaltet."
      else -> "Gespiegelt \u2013 hier wird nicht geschrieben."
    }
    // Without read-along, every text is cleared. Media stay only where medienSichtbarTrotzMitlesen
    // allows them.
    val nachrichten = if (mitlesenAus) {
      // Ohne Mitlesen kein Text; Medien bleiben nur, wo sie trotzdem sichtbar sein duerfen.
      ablage.nachrichten(chatId).map { m ->
        if (medienSichtbarTrotzMitlesen(m, kinder, false)) m.copy(text = "")
        else m.copy(text = "", media = null)
      }
    } else {
      ablage.nachrichten(chatId)
    }
    // Peer names are put last, so if an identity appears on both sides, the peer name wins.
    val namen = buildMap {
      for (k in kinder) for (profil in k.profiles) put(profil.identityId, k.name)
      for (z in zuordnungen) for (id in z.peerProfileIds) put(id, z.peerName)
    }
    // The hint depends only on the conversation record, not on the nestVerlassen flag of the
    // mappings.
    val nestHinweis = if (ablage.gespraeche.gespraech(erste.groupId)?.nestLeftOperationId != null) {
      "${if (peerName.isBlank()) "Das andere Kind" else peerName} ist garvadex geworden und hat das Nest verlassen"
    } else {
      null
    }
    return ChatSicht(chatId, ChatKind.Direct, "${eigenesKind.name} und $anderes", eigenesKind.id,
      eigenesKind.name, peerName, true, false, mitlesenAus, status, nachrichten, namen, nestHinweis)
  }

  // -- Guardcodes ---------------------------------------------------------------

  /** Die offenen Guardcodes des Elternkontos (Rohdaten-Ansicht). */
  fun offeneGuardiancodes(): Handlung<List<OffenerCode>> {
    val ich = self()
    return when (val e = api.getListe("/guardian-codes")) {
      is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
      is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(e.meldung)
      is ApiErgebnis.Erfolg -> Handlung.Erledigt(
        (0 until e.wert.length()).map { i ->
          val o = e.wert.getJSONObject(i)
          // A missing childAccountIds array throws, while a missing otherChildCount becomes 0.
          val kindIds = o.getJSONArray("childAccountIds")
          OffenerCode(
            o.getString("codeHash"),
            o.getString("creatorIdentityId"),
            (0 until kindIds.length()).map { kindIds.getString(it) },
            o.optInt("otherChildCount"),
            zeitpunkt(o.getString("createdAt")),
            zeitpunkt(o.getString("expiresAt")),
            o.getString("creatorIdentityId") == ich.identityId,
          )
        }
      )
    }
  }
}
