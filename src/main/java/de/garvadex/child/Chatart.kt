package de.garvadex.child

/** Welche Art Chat geoeffnet ist. */
enum class Chatart { GUARDIAN, KIND, GRUPPE }
