/*
 * Shows a web tab for one of two use cases, read from an argument that create stores. onAttach
 * reads that argument and fails at once if it is missing. onCreateView maps the use case to a
 * manager use case and a base URL, builds a WebViewOwner, wires the back, forward and home
 * buttons, installs the web view and applies any pending URL command. Back presses and later URL
 * commands go to the WebViewOwner once it exists; before that, they fall back to HomeFragment.
 */
package cz.dorvezo.softphone.browser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.gui.softphone.databinding.WebTabFragmentBinding
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.app.IntentDispatchingActivity
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.browser.ipc.mediator.IPCScope
import cz.dorvezo.softphone.content.SoftphoneGuiContext

class WebTabFragment : HomeFragment() {

    private lateinit var mWebViewOwner: WebViewOwner
    private lateinit var mBinding: WebTabFragmentBinding
    private lateinit var mUseCase: WebTabUseCase

    enum class WebTabUseCase {
        LinkupMessaging, TogetherConference
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val useCase = arguments?.getSerializable(EXTRA_USE_CASE)
        // A missing argument and an argument of another type both end in this exception, so the
        // fragment needs arguments set as create sets them.
        mUseCase = (useCase as? WebTabUseCase)
            ?: throw IllegalArgumentException("Error: missing web view manager type")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = WebTabFragmentBinding.inflate(layoutInflater, container, false)
        val baseUrl = getWebViewBaseUrl()
        // This when has no else branch, like the one in getWebViewBaseUrl, so a new WebTabUseCase
        // value must be handled in both places before the code compiles.
        val softphoneUseCase = when (mUseCase) {
            WebTabUseCase.LinkupMessaging -> ManagerUsecase.Messaging
            WebTabUseCase.TogetherConference -> ManagerUsecase.Conferencing
        }

        val scope = WebViewOwner.Scope(baseUrl, softphoneUseCase, IPCScope.Dorvezo, true)
        // Contact picking and file choosing are only available when hosted by an IntentDispatchingActivity
        val dispatchingActivity = requireActivity() as? IntentDispatchingActivity
        // The hosting activity is passed twice, possibly null. The trailing callback copies each
        // URL it receives into the address field.
        mWebViewOwner = WebViewOwner(
            requireActivity(), dispatchingActivity, dispatchingActivity,
            viewLifecycleOwner, scope
        ) { url ->
            mBinding.url.setText(url)
        }

        // The debug overlay is always hidden in this tab.
        mBinding.debugOverlay.visibility = View.GONE

        mBinding.backButton.setOnClickListener {
            mWebViewOwner.tryHandleBackPressed()
        }

        mBinding.forwardButton.setOnClickListener {
            mWebViewOwner.tryHandleForwardPressed()
        }

        // Home calls getWebViewBaseUrl again instead of reusing baseUrl, so it loads the host
        // value current at the time of the click.
        mBinding.homeButton.setOnClickListener {
            mWebViewOwner.loadUrl(getWebViewBaseUrl())
        }

        mWebViewOwner.installTo(mBinding.webViewContainer)

        val urlCommand = getUrlCommand()
        // The pending command is applied only after installTo, so it acts on the web view that was
        // just installed.
        urlCommand.ifPresent { command ->
            mWebViewOwner.handleUrlCommand(command)
        }
        return mBinding.root
    }

    private fun getWebViewBaseUrl() = when (mUseCase) {
        // The !! throws NullPointerException if the host value is not set, which fails view
        // creation.
        WebTabUseCase.LinkupMessaging -> SoftphoneGuiContext.instance().linkupMessagingUIHost.get()!!
        WebTabUseCase.TogetherConference -> SoftphoneGuiContext.instance().conferencingUIHost.get()!!
    }

    override fun onBackPressed(): Boolean {
        // Before onCreateView the owner is uninitialised; this check avoids
        // UninitializedPropertyAccessException and uses HomeFragment's handling instead.
        if (!this@WebTabFragment::mWebViewOwner.isInitialized) {
            return super.onBackPressed()
        }
        // Returns true only when the web view used up the back step; otherwise the base class
        // decides.
        if (!mWebViewOwner.tryHandleBackPressed()) {
            return super.onBackPressed()
        }
        return true
    }

    override fun onUrlCommand(command: UrlCommandService.URLCommand) {
        super.onUrlCommand(command)
        // HomeFragment always sees the command first. A command that arrives before the view
        // exists is not passed to the web view by this method.
        if (!this@WebTabFragment::mWebViewOwner.isInitialized) {
            return
        }
        mWebViewOwner.handleUrlCommand(command)
    }

    override fun getSoftInputMode(): Int {
        // ADJUST_RESIZE makes the window shrink for the soft keyboard, so the web content is
        // resized rather than covered.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }

    companion object {
        private const val EXTRA_USE_CASE = "extra_use_case"
        /**
         * The use case is stored in the arguments bundle, which Android restores when it recreates
         * the fragment, so onAttach finds it again.
         */
        @JvmStatic
        fun create(useCase: WebTabUseCase): WebTabFragment {
            val fragment = WebTabFragment()
            val args = Bundle()
            args.putSerializable(EXTRA_USE_CASE, useCase)
            fragment.arguments = args
            return fragment
        }
    }
}
