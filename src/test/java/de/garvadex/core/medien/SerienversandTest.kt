/*
 * Tests Serienversand.sende, which walks a list of chosen files through the aufbereiten and senden
 * callbacks, reports progress and collects an outcome per file. A refusal from preparation or a
 * zuLang flag skips only that file, while a refusal from sending ends the series.
 */
package de.garvadex.core.medien

import android.net.Uri
import de.garvadex.core.Handlung
import de.garvadex.core.daten.MessageKind
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SerienversandTest {
    /**
     * Each file gets its own content Uri, so equality and indexOf tell them apart; the third
     * argument, zuLang, flags the pick as too long.
     */
    private fun datei(n: Int, zuLang: Boolean = false) = GewaehlteDatei(Uri.parse("content://bilder/$n"), MessageKind.Image, zuLang)

    @Test
    fun zuGrossWirdUebersprungenEineAblehnungBeendetDieSerie() = runBlocking {
        // Trace: file 0 is sent; file 1 is refused by aufbereiten as ZuGross and skipped; file 2
        // carries zuLang and is skipped as ZuLang; sending file 3 is refused, which ends the
        // series, so file 4 is never tried.
        val dateien = listOf(datei(1), datei(2), datei(3, zuLang = true), datei(4), datei(5))
        val gesendet = mutableListOf<Int>()
        val stand = mutableListOf<Int>()
        val ergebnis = Serienversand.sende(
            dateien,
            aufbereiten = { d ->
                if (d == dateien[1]) Aufbereitung.Ergebnis.Abgewiesen(Aufbereitung.Grund.ZuGross)
                else Aufbereitung.Ergebnis.Fertig(Medienangaben(File("x"), "image/jpeg", null, 1, 1, null))
            },
            senden = { d, _ ->
                if (d == dateien[3]) Handlung.Abgelehnt("Das erlauben deine Erwachsenen nicht.")
                else Handlung.Erledigt(Unit).also { gesendet += dateien.indexOf(d) }
            },
            nichtAbgebrochen = { true },
            fortschritt = { n, _ -> stand += n },
        )
        assertEquals(listOf(0), gesendet)
        // Progress counts up to 4, including the refused file 3, and there is no value for file 4.
        assertEquals(listOf(1, 2, 3, 4), stand)
        // Every file from index 1 on counts as not sent, so the skipped files are included, not
        // only the ones after the refusal.
        assertEquals(dateien.drop(1), ergebnis.nichtGesendet)
        assertEquals("Das erlauben deine Erwachsenen nicht.", ergebnis.abweisung)
        assertEquals(Serienversand.Ausgang.Uebersprungen(Aufbereitung.Grund.ZuGross), ergebnis.ausgaenge[1].second)
        assertEquals(Serienversand.Ausgang.Uebersprungen(Aufbereitung.Grund.ZuLang), ergebnis.ausgaenge[2].second)
    }
}
