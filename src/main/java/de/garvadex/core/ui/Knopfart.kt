package de.garvadex.core.ui

/** Wie ein Knopf aussieht: gefüllt für die Hauptsache, als Text für das Übrige. */
enum class Knopfart { HAUPT, TEXT }
