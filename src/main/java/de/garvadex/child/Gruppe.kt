/*
 * Builds the screen of one group chat and keeps it current. The header offers deletion behind a
 * confirmation. The history column sits inside a Chatrahmen, and a send bar is added only when the
 * group allows writing. After building, a background job marks the chat as shown, refreshes the
 * unread counter and then polls every TAKT milliseconds through holeImTakt. The first fill, each
 * poll tick and sending all share the two Ref holders of the last shown lists, so gruppeZeigen
 * redraws only when messages or events have changed.
 */
package de.garvadex.child

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.Message
import de.garvadex.core.ui.Chatrahmen
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/** Wie oft eine offene Gruppe neu abgeholt wird (ms). */
private const val TAKT = 5_000L

/** Eine Gruppe: Verlauf aus Nachrichten und Ereignissen, Schreiben, Löschen; holt im Takt ab. */
internal fun gruppenAnsicht(activity: MainActivity, gruppeId: String): View {
    // Without a signed-in session the screen is just an empty column.
    val sitzung = activity.sitzung ?: return activity.spalte()
    val gruppe = sitzung.gruppe(gruppeId)
    // These hold the message and event lists last drawn, so a tick with equal lists skips the
    // rebuild; the send path gets them too.
    val gezeigteTexte = Ref.ObjectRef<List<Message>>()
    val gezeigteEreignisse = Ref.ObjectRef<List<GroupHistoryEvent>>()

    val w = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // A missing group or a blank name falls back to the generic group string; each tick reuses
    // this with the freshly read group, so a rename shows in the header.
    val kopfname = { g: ChatGroup? -> g?.name?.ifBlank { null } ?: activity.getString(R.string.gruppe) }
    val kopf = activity.chatkopf(kopfname(gruppe)) {
        // The confirmation is offered only for a known group; going back builds a fresh group
        // view, and confirming runs the deletion in the background.
        if (gruppe != null) activity.zeige(activity.bestaetigung(
            activity.getString(R.string.gruppe_loeschen_titel),
            listOf(activity.getString(R.string.gruppe_loeschen_folge_verlauf), activity.getString(R.string.gruppe_loeschen_folge_andere)),
            activity.getString(R.string.gruppe_loeschen),
            zurueck = { activity.zeige(gruppenAnsicht(activity, gruppeId), Tab.Chats) },
        ) { activity.imHintergrund { activity.gruppeLoeschenAktion(sitzung, gruppe) } })
    }
    w.addView(kopf)
    val verlauf = verlaufsspalte(activity)
    val rahmen = Chatrahmen(activity).apply { addView(verlauf) }
    w.addView(rahmen, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    // Filled at once on the calling thread, so the view opens with its history before any fetch.
    gruppenAnsichtFuelleVerlauf(sitzung, gruppeId, gezeigteTexte, gezeigteEreignisse, verlauf, activity)
    // Checked once while building: a group that ends or loses send rights during polling keeps its
    // bar until the view is rebuilt.
    if (gruppe != null && !gruppe.beendet && gruppe.darfSenden) {
        w.addView(activity.sendeleiste(medienknoepfe(activity, sitzung, gruppeId) { activity.zeige(gruppenAnsicht(activity, gruppeId), Tab.Chats) }) { text, fertig ->
            activity.imHintergrund {
                activity.gruppenNachrichtSenden(sitzung, gruppeId, text, fertig, rahmen, gezeigteTexte, gezeigteEreignisse, verlauf)
            }
        })
    }
    rahmen.nachUnten()
    activity.imHintergrund {
        // These run in order; holeImTakt returns only once this view or this session is no longer
        // current.
        ChatAngezeigtAktion(sitzung, gruppeId)()
        AktualisiereZaehlerAktion(sitzung, activity)()
        activity.holeImTakt(sitzung, w, { gruppenTakt(sitzung, gruppeId) }) { takt ->
            (kopf.getChildAt(1) as TextView).text = kopfname(takt.gruppe)
            gruppeZeigen(takt, gezeigteTexte, gezeigteEreignisse, verlauf, activity, sitzung.profil.identityId)
        }
    }
    return w
}

/** Holt ab, solange [ansicht] gezeigt und [sitzung] offen ist, und zeigt im Takt, was [holen] dann liest. */
internal suspend fun <T> MainActivity.holeImTakt(sitzung: KindSitzung, ansicht: View, holen: () -> T, zeigen: (T) -> Unit) {
    // The wait comes first, so the first fetch runs 5 s after opening; the condition is checked
    // only after a tick, so leaving at 3 s still lets that one tick run.
    do {
        delay(TAKT)
        imTaktAusfuehren({
            // Fetching before reading lets holen see the state just fetched.
            sitzung.abholen()
            holen()
        }, ansicht) {
            @Suppress("UNCHECKED_CAST")
            zeigen(it as T)
        }
    } while (this.sitzung === sitzung && aktuelleAnsicht === ansicht)
}

/**
 * A snapshot for one tick; the names are null when the group is unknown.
 */
private fun gruppenTakt(sitzung: KindSitzung, gruppeId: String): GruppenTakt {
    val gruppe = sitzung.gruppe(gruppeId)
    return GruppenTakt(
        gruppe, sitzung.nachrichten(gruppeId), sitzung.gruppenEreignisse(gruppeId),
        gruppe?.let { sitzung.gruppennamen(it) },
    )
}

/** Baut den Verlauf der Gruppe aus dem Stand der Sitzung neu, wenn er sich geändert hat. */
internal fun gruppenAnsichtFuelleVerlauf(
    sitzung: KindSitzung,
    gruppeId: String,
    gezeigteTexte: Ref.ObjectRef<List<Message>>,
    gezeigteEreignisse: Ref.ObjectRef<List<GroupHistoryEvent>>,
    verlauf: LinearLayout,
    activity: MainActivity,
) = gruppeZeigen(gruppenTakt(sitzung, gruppeId), gezeigteTexte, gezeigteEreignisse, verlauf, activity, sitzung.profil.identityId)

private fun gruppeZeigen(
    takt: GruppenTakt,
    gezeigteTexte: Ref.ObjectRef<List<Message>>,
    gezeigteEreignisse: Ref.ObjectRef<List<GroupHistoryEvent>>,
    verlauf: LinearLayout,
    activity: MainActivity,
    eigeneKennung: String,
) {
    // Lists compare by content, so an equal refetch keeps the drawn views; an empty column is
    // always drawn, since it holds no history yet.
    if (verlauf.childCount > 0 && takt.texte == gezeigteTexte.element && takt.ereignisse == gezeigteEreignisse.element) return
    gezeigteTexte.element = takt.texte
    gezeigteEreignisse.element = takt.ereignisse
    verlauf.removeAllViews()
    // Without names every other sender gets the generic member label.
    val namen = takt.namen?.absenderNamen(emptyMap()) ?: emptyMap()
    // Each message is paired with its send time for the merge below; own messages carry no sender
    // label.
    val texte = takt.texte.map { n ->
        val eigen = n.senderIdentityId == eigeneKennung
        n.sentAt to blase(activity, blasenart(n, eigen), activity.vorschau(n), null,
            if (eigen) null else namen[n.senderIdentityId] ?: activity.getString(R.string.gruppe_mitglied),
            activity.sitzung?.let { medienInhalt(activity, it, n) })
    }
    // Events are passed through the name data when it exists; kinds that ereignisText does not
    // know drop out.
    val ereignisse = (takt.namen?.ereignisse(takt.ereignisse) ?: takt.ereignisse).mapNotNull { e ->
        ereignisText(activity, e)?.let { text ->
            e.occurredAt to ereigniszeile(activity, text)
        }
    }
    // sortedBy is stable, so a message and an event with the same time keep messages first, as
    // texte comes first in the sum.
    val zeilen = (texte + ereignisse).sortedBy { it.first }
    if (zeilen.isEmpty()) verlauf.addView(activity.fliesstext(activity.getString(R.string.gruppe_kein_verlauf), Farbe.GEDAEMPFT))
    zeilen.forEach { verlauf.addView(it.second) }
    // An ended group gets a note below the last row.
    if (takt.gruppe?.beendet == true) {
        verlauf.addView(activity.mitAbstand(hinweisfeld(activity, activity.getString(R.string.gruppe_beendet)), oben = 12))
    }
}

/** Ein Ereignis im Verlauf, zwischen den Blasen. */
internal fun ereigniszeile(activity: MainActivity, text: String): View = activity.fliesstext(text, Farbe.GEDAEMPFT).apply {
    textSize = 13f
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(0, activity.dp(8), 0, 0)
}

/** Ein Gruppenereignis als Satz; unbekannte Arten zeigen nichts. */
private fun ereignisText(activity: MainActivity, e: GroupHistoryEvent): String? {
    // Missing names fall back to the member string; a null or blank actor falls back to the
    // guardian string.
    val name = e.displayName.ifBlank { activity.getString(R.string.gruppe_mitglied) }
    val durch = e.actorDisplayName?.ifBlank { null } ?: activity.getString(R.string.guardian)
    // Unknown kinds give null and are not shown; GuardianRenamed also gives null for a null or
    // blank new name, and it uses the raw displayName without the fallback.
    return when (e.kind) {
        "MemberJoined" -> activity.getString(R.string.ereignis_beitritt, name)
        "MemberLeft" -> activity.getString(R.string.ereignis_gegangen, name)
        "MemberLeftNest" -> activity.getString(R.string.ereignis_nest_verlassen, name)
        "MemberRemoved" -> activity.getString(R.string.ereignis_entfernt, durch, name)
        "GroupGuardianResigned" -> activity.getString(R.string.ereignis_gruppen_guardian_abgegeben, name)
        "GroupGuardianAdded" -> activity.getString(R.string.ereignis_gruppen_guardian_hinzu, name)
        "GroupGuardianDeposed" -> activity.getString(R.string.ereignis_gruppen_guardian_abgesetzt, durch, name)
        "GroupRenamed" -> activity.getString(R.string.ereignis_umbenannt, durch, e.newName.orEmpty())
        "GuardianRenamed" -> e.newName?.ifBlank { null }?.let { activity.getString(R.string.ereignis_guardian_umbenannt, e.displayName, it) }
        else -> null
    }
}
