package de.garvadex.child

/** Die Tabs der angemeldeten Ansicht, mit ihrer Beschriftung. */
enum class Tab(val titel: Int) {
    Chats(R.string.tab_chats),
    Kontakte(R.string.tab_kontakte),
    Einstellungen(R.string.tab_einstellungen),
}
