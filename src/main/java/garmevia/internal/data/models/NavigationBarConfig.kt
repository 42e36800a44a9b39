package garmevia.internal.data.models

/** What GarmeviaAppBar.set applies; a field left null keeps the bar's stored value. Colours are Color.parseColor strings. */
data class NavigationBarConfig(
    val backgroundColor: String? = null,
    val foregroundColor: String? = null,
    val transparentBar: Boolean? = null,
    val darkStatus: Boolean? = null,
    val toolbarColor: String? = null,
    val title: String? = null,
    val showToolbar: Boolean? = null,
    val showBackButton: Boolean? = null
)
