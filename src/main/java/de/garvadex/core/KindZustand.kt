package de.garvadex.core

import de.garvadex.core.daten.Profile
import de.garvadex.core.db.OffeneKopplung

/** Womit die Kind-App startet: eine laufende Kopplung, kein, ein oder mehrere Profile. */
sealed class KindZustand {
    data class KopplungOffen(val kopplung: OffeneKopplung) : KindZustand()
    data object KeinProfil : KindZustand()
    data class EinProfil(val profil: Profile) : KindZustand()
    data class MehrereProfile(val profile: List<Profile>) : KindZustand()
}
