package de.garvadex.child

/** Welche Art Chat geoeffnet ist. */
private enum class Chatart { GUARDIAN, KIND, GRUPPE }
