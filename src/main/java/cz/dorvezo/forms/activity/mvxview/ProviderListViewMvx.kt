package cz.dorvezo.forms.activity.mvxview

/**
 * The view of the provider list screen.
 */
interface ProviderListViewMvx {

    /**
     * One provider of the list: its title and icon, and the raw entry it was read from, with
     * the account form ([rawProviderJson]) that sets up an account with it.
     */
    data class ProviderItem(
        val title: String,
        val iconUrl: String,
        val rawProviderXml: String,
        val rawProviderJson: String,
    )
}
