/*
 * Loads a provider list in the background, keeps it in LiveData and filters it by title on
 * request. loadProviders sets a loading flag and launches in the owner's lifecycle scope; the
 * download and XML parsing run on the IO dispatcher, and the result is published back from the
 * scope's own dispatcher. Each account element becomes a ProviderItem, and any element missing a
 * required child is logged and skipped. The same flag is exposed to observers and blocks a second
 * load while one is running.
 */
package cz.dorvezo.forms.activity.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.Xml
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.content.GuiContext
import cz.dorvezo.forms.activity.mvxview.ProviderListViewMvx.ProviderItem
import cz.dorvezo.gui.R
import cz.dorvezo.util.LocaleUtil
import cz.dorvezo.util.ProviderContentDownloader
import cz.dorvezo.util.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProviderListPresenter(owner: LifecycleOwner) : BaseObservablePresenterMvx<ProviderListPresenter.Listener>(owner) {

    interface Listener

    companion object {
        private val LOG = Log(ProviderListPresenter::class.java)
    }

    private val providerLoader = ProviderContentDownloader("https://provider.example/api/accounts", GuiContext.instance().userAgent)

    /**
     * Starts as an empty list, so searchProviders can read value before any load has finished.
     */
    private val providerListData = MutableLiveData<List<ProviderItem>>(listOf())
    val providerList: LiveData<List<ProviderItem>>
        get() = providerListData

    private val loadingProgress = MutableLiveData(false)
    fun getLoadingProgress(): LiveData<Boolean> = loadingProgress

    private val loadingScope = owner.lifecycleScope

    /**
     * A null or empty query returns the whole list; otherwise it returns the items whose title
     * contains the query, with both lowercased using the default format locale, so the query "TEL"
     * matches the title "MyTel".
     */
    fun searchProviders(queryString: String?): List<ProviderItem> {
        return if (queryString.isNullOrEmpty()) {
            providerListData.value!!
        } else {
            providerListData.value!!.filter {
                it.title.lowercase(LocaleUtil.getDefaultFormatLocale()).contains(queryString.lowercase(LocaleUtil.getDefaultFormatLocale()))
            }
        }
    }

    fun loadProviders() {
        if (isLoadingProviders()) {
            return
        }
        loadingProgress.value = true
        loadingScope.launch {
            val list = loadProvidersInternal()
            // The flag is cleared before the outcome is applied. A failed download keeps the
            // previous list and only shows a toast, while a download with no valid accounts
            // replaces the list with an empty one.
            loadingProgress.value = false
            if (list != null) {
                providerListData.value = list
            } else {
                // failed to read the list
                ToastUtil.longToast(R.string.can_not_read_providers)
            }
        }
    }

    private suspend fun loadProvidersInternal(): List<ProviderItem>? {
        return withContext(Dispatchers.IO) {
            val providers = mutableListOf<ProviderItem>()
            // A null download result ends the block with null, which loadProviders treats as a
            // read failure.
            val providersXml = providerLoader.downloadXml() ?: return@withContext null

            // Only direct children named account are parsed; other children are ignored.
            providersXml.children.forEach { provider ->
                if (provider.name == "account") {
                    // A parse error drops just this account, so one bad entry does not fail the
                    // whole list.
                    try {
                        val account = parseProvider(provider)
                        providers.add(account)
                    } catch (e: IllegalArgumentException) {
                        LOG.error("Error getting provider : %s", e.message)
                    }
                }
            }

            providers
        }
    }

    private fun isLoadingProviders(): Boolean = loadingProgress.value == true

    /**
     * Requires title, icon and json child values; if any is missing, it throws, and the loop
     * catches it. The stored raw XML is the whole account element rendered by toString.
     */
    @Throws(IllegalArgumentException::class)
    private fun parseProvider(provider: Xml): ProviderItem {
        val title = provider.getChildValue("title") ?: throw IllegalArgumentException("missing provider title")
        val icon = provider.getChildValue("icon") ?: throw IllegalArgumentException("missing provider icon")
        val json = provider.getChildValue("json") ?: throw IllegalArgumentException("missing provider json")
        val xml = provider.toString()
        return ProviderItem(
            title = title,
            iconUrl = icon,
            rawProviderXml = xml,
            rawProviderJson = json
        )
    }
}
