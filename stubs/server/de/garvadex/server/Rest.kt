package de.garvadex.server
fun Routen.guardiancodes(b: Bestand) {}
fun Routen.kontakte(b: Bestand) {}
fun Routen.plaene(b: Bestand) {}
