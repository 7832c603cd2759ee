package de.garvadex.child

/**
 * Die Adresse des Servers: die Systemeigenschaft `garvadex.api`, wenn sie gesetzt ist, sonst die
 * des Builds.
 */
internal fun apiBasisUrl(): String = System.getProperty("garvadex.api") ?: BuildConfig.API_BASE_URL
