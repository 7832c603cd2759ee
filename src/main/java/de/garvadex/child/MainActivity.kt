package de.garvadex.child

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import de.garvadex.core.KindKern
import de.garvadex.core.KindSitzung
import de.garvadex.core.KindZustand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Die einzige Activity der Kind-App: öffnet den [KindKern], zeigt je nach Zustand Kopplung,
 * Profilwahl oder PIN-Eingabe und nach der Anmeldung die Tabs.
 */
class MainActivity : Activity() {

    /** Der Kern; erst gesetzt, wenn er im Hintergrund geöffnet ist. */
    lateinit var kern: KindKern

    /** Die Sitzung des angemeldeten Profils. */
    @Volatile
    var sitzung: KindSitzung? = null

    /** Der Inhalt, der gerade gezeigt wird (ohne Tableiste). */
    var aktuelleAnsicht: View? = null

    var letzterTab: Tab = Tab.Chats

    /** Ein Ort, an den eine Benachrichtigung führt: ein Profil, vielleicht ein Chat. */
    class Ziel(val profil: String, val chatId: String?)

    /** Ein Ziel, dessen Profil erst noch angemeldet werden muss. */
    private var offenesZiel: Ziel? = null

    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var flaeche: FrameLayout
    private var zaehler: TextView? = null
    private val weckrufziel = MainActivityWeckrufziel(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flaeche = MaxBreite(this).apply { setBackgroundColor(Farbe.GRUND) }
        setContentView(flaeche)
        offenesZiel = ziel(intent)
        if (!Benachrichtigungen.erlaubt(this)) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        WeckrufDienst.ziel = weckrufziel
        imHintergrund {
            val geoeffnet = kindKern(this)
            val zustand = geoeffnet.zustand()
            // A notification's target opens its profile's PIN, as in onNewIntent.
            val zielprofil = offenesZiel?.let { ziel -> geoeffnet.profile().firstOrNull { it.identityId == ziel.profil } }
            imVordergrund {
                kern = geoeffnet
                if (zielprofil != null) zeige(pinEingabe(zielprofil)) else zeigeStart(zustand)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val ziel = ziel(intent) ?: return
        val offen = sitzung
        if (offen != null && offen.profil.identityId == ziel.profil) {
            imHintergrund { ZeigeZielAktion(ziel, offen, this)() }
        } else if (::kern.isInitialized) {
            // Another profile: its PIN comes first, the target is opened after signing in.
            val profil = kern.profile().firstOrNull { it.identityId == ziel.profil } ?: return
            offenesZiel = ziel
            zeige(pinEingabe(profil))
        }
    }

    /** Was mit den in der Galerie gewählten Dateien geschieht. */
    private var nachDerGalerie: ((List<Uri>) -> Unit)? = null

    /** Öffnet die Galerie zur Wahl von Bildern und Videos; [weiter] bekommt die gewählten. */
    fun galerieWaehlen(weiter: (List<Uri>) -> Unit) {
        nachDerGalerie = weiter
        val wahl = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(wahl, GALERIE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val weiter = nachDerGalerie?.takeIf { requestCode == GALERIE } ?: return
        nachDerGalerie = null
        // Several files come as clip data, a single one may come as the intent's data.
        val clip = data?.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
        if (resultCode == RESULT_OK && uris.isNotEmpty()) weiter(uris)
    }

    override fun onDestroy() {
        if (WeckrufDienst.ziel === weckrufziel) WeckrufDienst.ziel = null
        bereich.cancel()
        super.onDestroy()
    }

    private fun ziel(intent: Intent?): Ziel? {
        if (intent?.action != Benachrichtigungen.ZUM_PROFIL) return null
        val profil = intent.getStringExtra(Benachrichtigungen.PROFIL) ?: return null
        return Ziel(profil, intent.getStringExtra(Benachrichtigungen.CHAT))
    }

    /** Der erste Bildschirm nach dem Zustand des Kerns. */
    fun zeigeStart(zustand: KindZustand = kern.zustand()) {
        zeige(
            when (zustand) {
                is KindZustand.KopplungOffen ->
                    if (zustand.kopplung.pinGesetzt) wartenAufGuardian() else pinFestlegen()
                KindZustand.KeinProfil -> kopplungEinloesen()
                is KindZustand.EinProfil -> pinEingabe(zustand.profil)
                is KindZustand.MehrereProfile -> profilwahl(zustand.profile)
            }
        )
    }

    /** Übernimmt die Sitzung eines angemeldeten Profils und öffnet die Chats oder das Ziel. */
    fun anmelden(sitzung: KindSitzung) {
        val vorher = this.sitzung
        this.sitzung = sitzung
        if (vorher != null && vorher !== sitzung) imHintergrund { schliesse(vorher) }
        val ziel = offenesZiel?.takeIf { it.profil == sitzung.profil.identityId }
        offenesZiel = null
        if (ziel != null) imHintergrund { ZeigeZielAktion(ziel, sitzung, this)() } else oeffneTab(Tab.Chats)
    }

    /** Schließt [offen] (blockiert), sobald seine laufende Abholung und Medienübertragung fertig sind. */
    fun schliesse(offen: KindSitzung) {
        // Under the profile's locks, in KindKern's order, so no fetch still runs into a closed database.
        synchronized(offen.sperren.medien) { synchronized(offen.sperren.abholen) { offen.close() } }
    }

    /** Zeigt einen Tab und holt danach im Hintergrund ab; Neues zeigt ihn noch einmal. */
    fun oeffneTab(tab: Tab) {
        val offen = sitzung ?: return
        val ansicht = ansichtFuer(tab)
        zeige(ansicht, tab)
        imHintergrund { ZeigeStandAktion(offen, this, ansicht)() }
    }

    fun ansichtFuer(tab: Tab): View {
        val offen = sitzung ?: return spalte()
        return ScrollView(this).apply {
            addView(when (tab) {
                Tab.Chats -> chatliste(offen)
                Tab.Kontakte -> kontakte(offen)
                Tab.Einstellungen -> einstellungen(offen)
            })
        }
    }

    /** Zeigt [ansicht]; mit [tab] unter der Tableiste, in der dieser Tab gewählt ist. */
    fun zeige(ansicht: View, tab: Tab? = null) {
        aktuelleAnsicht = ansicht
        flaeche.removeAllViews()
        zaehler = null
        if (tab == null) {
            flaeche.addView(ansicht)
            return
        }
        letzterTab = tab
        val ganz = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        ganz.addView(ansicht, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val leiste = LinearLayout(this).apply { setBackgroundColor(Farbe.KARTE) }
        for (t in Tab.entries) {
            val reiter = TextView(this).apply {
                text = getString(t.titel)
                gravity = Gravity.CENTER
                setPadding(0, dp(14), 0, dp(14))
                setTextColor(if (t == tab) Farbe.AKZENT else Farbe.GEDAEMPFT)
                setOnClickListener { oeffneTab(t) }
            }
            leiste.addView(reiter, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (t == Tab.Chats) {
                zaehler = TextView(this).apply {
                    setTextColor(Farbe.AUF_AKZENT)
                    background = rund(Farbe.AKZENT, 10)
                    setPadding(dp(6), 0, dp(6), 0)
                    visibility = View.GONE
                }
                leiste.addView(zaehler, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_VERTICAL })
            }
        }
        ganz.addView(leiste)
        flaeche.addView(ganz)
        sitzung?.let { offen -> imHintergrund { AktualisiereZaehlerAktion(offen, this)() } }
    }

    /** Die Zahl der ungelesenen Nachrichten am Tab Chats; 0 blendet sie aus. */
    fun zaehlerAnzeigen(anzahl: Int) {
        zaehler?.apply {
            text = anzahl.toString()
            visibility = if (anzahl > 0) View.VISIBLE else View.GONE
        }
    }

    fun melde(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /** Startet [arbeit] im Hintergrund (IO). */
    fun imHintergrund(arbeit: suspend () -> Unit) {
        bereich.launch { ImHintergrundAktion(arbeit)() }
    }

    /** Führt [arbeit] auf dem Hauptthread aus und wartet darauf. */
    suspend fun imVordergrund(arbeit: () -> Unit) {
        withContext(Dispatchers.Main) { ImVordergrundAktion(arbeit)() }
    }

    fun dp(wert: Int): Int = (wert * resources.displayMetrics.density).roundToInt()

    fun sp(wert: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, wert, resources.displayMetrics).roundToInt()
}
