package ru.eldeto.app.ui.screens

private class RadioArtistContentType<U>(
    private val items: List<U>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[index]
        // Null puts every item under one shared content type.
        return null
    }
}
