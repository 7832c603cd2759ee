/*
 * Converts a voice recording, sends it as a Voice message from the recording source, and deletes
 * the recording file whether or not that worked. The outcome is handled through
 * activity.imVordergrund: success opens the chat. Anything else shows a hint, clears the shared
 * file reference and calls bereit, which must be set beforehand.
 */
package de.garvadex.child

import android.widget.LinearLayout
import de.garvadex.core.Handlung
import de.garvadex.core.KindSitzung
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medienSenden
import java.io.File
import kotlin.jvm.internal.Ref

/** Bereitet die Sprachaufnahme auf, sendet sie und wechselt in den Chat oder zeigt einen Hinweis. */
internal suspend fun sprachaufnahmeSenden(
    aufnahme: File,
    activity: MainActivity,
    sitzung: KindSitzung,
    chatId: String,
    zumChat: () -> Unit,
    hinweis: LinearLayout,
    datei: Ref.ObjectRef<File?>,
    bereit: Ref.ObjectRef<() -> Unit>
) {
    val ergebnis = Aufbereitung.sprache(aufnahme)
    // Without a Fertig conversion nothing is sent and handlung stays null, which leads to the
    // unreadable hint.
    val handlung =
        when (ergebnis) {
            is Aufbereitung.Ergebnis.Fertig ->
                medienSenden(
                    sitzung,
                    chatId,
                    MessageKind.Voice,
                    Medienquelle.Aufnahme,
                    ergebnis.angaben
                )
            else -> null
        }
    aufnahme.delete()
    activity.imVordergrund {
        if (handlung is Handlung.Erledigt) {
            zumChat()
        } else {
            hinweis.removeAllViews()
            val meldung =
                (handlung as? Handlung.Abgelehnt)?.meldung?.let {
                    // Only this exact rejection text is swapped for the app's string resource; any
                    // other text is shown as it is.
                    if (it == "Das erlauben deine Erwachsenen nicht.") {
                        activity.getString(R.string.nicht_erlaubt)
                    } else {
                        it
                    }
                } ?: activity.getString(R.string.datei_unlesbar)
            hinweis.addView(hinweisfeld(activity, meldung))
            // The reference is cleared because the file it pointed to was already deleted above.
            datei.element = null
            (bereit.element
                ?: throw UninitializedPropertyAccessException("lateinit property bereit has not been initialized"))
                .invoke()
        }
    }
}
