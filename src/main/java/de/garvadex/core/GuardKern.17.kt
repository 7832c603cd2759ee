package de.garvadex.core

import android.content.Context
import androidx.work.ListenableWorker
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.FeedEntry
import de.garvadex.core.daten.Feldaenderung
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Rules
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.db.GuardSchema
import de.garvadex.core.db.MlsSpeicherDb
import de.garvadex.core.medien.Medienarbeit
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.mls.Kennungsschluessel
import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.Postfach
import java.io.File

class GuardKern private constructor(
    private val tresor: Tresor,
    private val datenbank: Datenbank,
    private val ablage: GuardAblage,
    private val client: ApiClient,
    private val sitzung: MlsSitzung,
    private val postfach: Postfach,
    private var self: GuardianSelf?,
    private val deviceSecret: ByteArray,
    private val eigenerGeheimerSchluessel: ByteArray,
    /** Speicher entschlüsselter Medien; liegt im nicht gesicherten Bereich des Geräts. */
    private val medien: Medienspeicher,
    private val planeMedienarbeit: () -> Unit = {},
) : AutoCloseable {

    companion object {
        /**
         * Öffnet den Kern: Kennungsgeheimnis und Geräte-Kennung werden aus dem Tresor
         * gelesen oder beim ersten Start erzeugt und dort abgelegt.
         */
        @Throws(MlsFehler::class)
        fun oeffne(
            context: Context,
            apiBasisUrl: String,
            medienArbeit: Class<out ListenableWorker>? = null,
        ): GuardKern {
            val tresor = Tresor(context)
            // The secret is generated and written only when the Tresor has none, so every later
            // start reuses it. Removing that entry gives the next start a different secret.
            val geheimnis = tresor.lies("kennung.geheimnis")
                ?: garvadexGeheimnisErzeugen().also { tresor.schreibe("kennung.geheimnis", it) }
            // The key set is not stored anywhere. It is rebuilt from the stored secret on every
            // start.
            val schluessel: Kennungsschluessel = garvadexKennungAusGeheimnis(geheimnis)
            val datenbank = Datenbank.oeffne(
                context,
                "garvadex-guard.db",
                tresor.geheimnis("datenbank.passwort"),
                GuardSchema.SQL,
            )
            val ablage = GuardAblage(datenbank)
            // Runs before `self()` is read, so the guardian state below is taken after the pending
            // entries are discarded.
            ablage.verwirfAusstehende()
            val self = ablage.self()
            // The stored guardian's device id comes first, then the Tresor copy, and only then a
            // new one. A restart before `self` exists therefore keeps the same id.
            val deviceId = self?.deviceId
                ?: tresor.lies("guard.geraet")?.let { String(it, Charsets.UTF_8) }
                ?: Hex.neueKennzeichnung().also {
                    // Persisted at once so that the Postfach and ApiClient below, and later
                    // starts, all see this id.
                    tresor.schreibe("guard.geraet", it.toByteArray(Charsets.UTF_8))
                }
            // Session state is kept in the same encrypted database as the Ablage.
            val sitzung = MlsSitzung.neu(
                schluessel.kennung,
                schluessel.geheimerSchluessel,
                schluessel.oeffentlicherSchluessel,
                MlsSpeicherDb(datenbank),
            )
            val client = ApiClient(apiBasisUrl, schluessel.kennung, deviceId, schluessel.geheimerSchluessel)
            return GuardKern(
                tresor,
                datenbank,
                ablage,
                client,
                sitzung,
                Postfach(client, sitzung, deviceId, datenbank),
                self,
                geheimnis,
                schluessel.geheimerSchluessel,
                Medienspeicher(File(context.applicationContext.noBackupFilesDir, "medien/guard")),
            ) {
                // With no worker class given, opening the Kern schedules no media work.
                if (medienArbeit != null) {
                    Medienarbeit.planen(context, medienArbeit)
                }
            }
        }
    }

    data class FeedSeite(val zeilen: List<FeedZeile>, val weitere: Boolean)

    data class FeedZeile(
        val eintrag: FeedEntry,
        val kindName: String,
        val handelnderName: String,
        val kindNamen: Map<String, String>,
        val nichtMehrGesendet: Int = 0,
    )

    data class Kopplungscode(val code: String, val gueltigBis: Long)

    /** Codedaten plus die Namen, die zu sehen dieser Zugang berechtigt ist. */
    data class GepruefteEinladung(
        val code: String,
        val creatorIdentityId: String,
        val creatorDisplayName: String?,
        val kinder: List<EingeladenesKind>,
        val expiresAt: Long,
        val namenBekannt: Boolean,
        val bereitsZustaendigFuer: List<String>,
    )

    /** Was sich am Stand eines Kindes geaendert hat, samt den einzelnen Feldaenderungen. */
    private data class StandAenderung(
        val kind: Child,
        val childName: String?,
        val rules: Rules?,
        val eigenerName: String,
        val feldaenderungen: List<Feldaenderung>,
    )

    private enum class Vorbereitungsausgang {
        Offen,
        Angenommen,
        Unklar,
    }
}
