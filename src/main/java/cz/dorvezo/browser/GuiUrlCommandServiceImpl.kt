/*
 * Runtime service that turns URL commands into deeplink intents and handles the "settings" command
 * by opening preferences screens. It needs DeeplinkService, which is resolved in onServiceCreated.
 * It must therefore be created before either command method runs.
 */
package cz.dorvezo.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.deeplink.entity.SupportedScheme
import cz.dorvezo.forms.activity.PreferencesActivity
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.internal.ServiceManager

open class GuiUrlCommandServiceImpl : ServiceManager.RuntimeService<Application.Service>(), UrlCommandService {

    private lateinit var deeplinkService: DeeplinkService

    override fun onServiceCreated() {
        deeplinkService = getService(DeeplinkService::class.java)
    }

    override fun createIntentForCommand(command: UrlCommandService.URLCommand): Intent? {
        // Returns null when DeeplinkService has no scheme of the Command type.
        val scheme = deeplinkService.getAnySupportedScheme(SupportedScheme.Type.Command) ?: return null
        // The whole command URI is encoded into a single _cmd query value, so its own ':' and '?'
        // stay inside the value. For example, "a:b" becomes "_cmd=a%3Ab".
        val encodedCmd = Uri.encode(command.toUri().toString())
        val deeplinkUri = Uri.parse("${scheme.value}:?_cmd=$encodedCmd")
        return deeplinkService.getDeeplinkIntent(deeplinkUri)
    }

    override fun tryHandleCommand(
        context: Context,
        urlCommand: UrlCommandService.URLCommand
    ): Boolean {
        LOG.info("Got URL command $urlCommand")
        // Returning false means "not handled". That applies to any action other than "settings",
        // to unknown parameters, and to more than one parameter. Only a matched command opens a
        // screen.
        return when (urlCommand.action) {
            "settings" -> {
                if (urlCommand.params.isEmpty()) {
                    openSettingsToPage("settings", R.string.settings)
                } else if (urlCommand.params.size == 1) {
                    when (urlCommand.params[0]) {
                        "prefs" -> openSettingsToPage("preferences", R.string.preferences)
                        "addons" -> openSettingsToPage("addons", R.string.addons)
                        else -> false
                    }
                } else {
                    false
                }
            }

            else -> false
        }
    }

    private fun openSettingsToPage(formName: String, labelRes: Int): Boolean {
        // The label is sent as the decimal text of the string resource id, not as the resolved
        // text. FLAG_ACTIVITY_NEW_TASK is required because the service's own context, not an
        // activity, starts the activity.
        val settingsIntent = Intent(this, PreferencesActivity::class.java)
            .putExtra("FORM_NAME", formName)
            .putExtra("LABEL", labelRes.toString())
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(settingsIntent)
        return true
    }

    companion object {
        private val LOG = Log(GuiUrlCommandServiceImpl::class.java)
    }
}
