/*
 * Shows a history list whose view and presenter are supplied from outside. It passes user actions
 * from the view to the presenter, and passes presenter updates back to the view. A subclass must
 * hand in the view through setBaseView and the presenter through setBaseViewPresenter. Both fields
 * are lateinit, so methods that use them without an isInitialized check fail until they are set.
 * The presenter must be set after the view lifecycle exists, because its LiveData is observed with
 * viewLifecycleOwner. Selecting the tab clears missed-call notifications and the calls badge, and
 * deselecting it stops recording playback.
 */
package cz.dorvezo.softphone.history.fragment

import android.os.Bundle
import android.view.WindowManager
import cz.dorvezo.app.Application
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.libsoftphone.badge.BadgeService
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.softphone.app.EditModeFragment
import cz.dorvezo.softphone.call.GuiCallHandler
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewPresenter
import cz.dorvezo.softphone.util.RecordingPlayer

/**
 * Containing fragment of base history. It uses MVX for displaying the items in list and filter view.
 */
abstract class BaseHistoryFragment : EditModeFragment(), BaseHistoryFragmentViewMvx.Listener, BaseHistoryFragmentViewPresenter.Listener {
    private lateinit var baseHistoryFragmentViewMvx: BaseHistoryFragmentViewMvx
    private lateinit var baseHistoryFragmentViewPresenter: BaseHistoryFragmentViewPresenter

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setHasOptionsMenu(true)
    }

    fun setBaseView(baseViewMvx: BaseHistoryFragmentViewMvx) {
        this.baseHistoryFragmentViewMvx = baseViewMvx
    }

    fun setBaseViewPresenter(presenter: BaseHistoryFragmentViewPresenter) {
        presenter.apply {
            // Presenter LiveData drives the view: list changes refresh the rows and the loading
            // flag toggles the progress indicator. Both observers stop when the fragment's view is
            // destroyed.
            eventsChangeUpdate.observe(viewLifecycleOwner) { onEventListChanged(it) }
            isLoadingInProgress.observe(viewLifecycleOwner) { onLoadInProgress(it) }
        }
        this.baseHistoryFragmentViewPresenter = presenter
    }

    override fun onCheckedChanged(checked: Boolean) {
        getOnCheckedChangedListener().onGroupCheckedChanged(checked)
    }

    override fun onInitiateCall(position: Int, das: DialActionSet) {
        // The position indexes the presenter's model, so the party dialled and the account used
        // both come from the same row the user tapped.
        val remoteUser = baseHistoryFragmentViewPresenter.model.getStreamParty(position)
        val userName = baseHistoryFragmentViewPresenter.model.getLastDialAccount(position)

        HistoryUtil.performCallAction(
            remoteUser,
            userName,
            das
        )
    }

    override fun onInfoClicked(position: Int) {
    }

    override fun getEditModeType(): Int {
        return 3
    }

    override fun onSelected() {
        super.onSelected()

        // The view may not have been set yet.
        if (::baseHistoryFragmentViewMvx.isInitialized) {
            baseHistoryFragmentViewMvx.updateFilterViewVisibility(true)
        }

        // Opening history clears missed-call notifications through GuiCallHandler and resets the
        // calls badge count.
        val guiCallHandler = Application
            .getService(GuiCallHandler::class.java)
        guiCallHandler.cancelMissedCallNotifications()

        val badgeService = SDKServices.get(
            BadgeService::class.java
        )
        badgeService.clearCount(BadgeChannel.Calls().address)
    }

    override fun onDeselected() {
        super.onDeselected()

        if (::baseHistoryFragmentViewMvx.isInitialized) {
            baseHistoryFragmentViewMvx.updateFilterViewVisibility(false)
        }

        // Playback started from a history row is stopped when the tab is left.
        val recordingPlayer = Application
            .getService(RecordingPlayer::class.java)
        recordingPlayer.stopRecording()
    }

    override fun updateQueryString(s: String) {
        // Selection is kept as list positions, and a new query reorders those positions, so the
        // selection is cleared before the presenter refilters.
        adapter.selectedEvents.clear()
        baseHistoryFragmentViewPresenter.updateQueryString(s)
    }

    override fun onReloadHistoryClicked() {
        baseHistoryFragmentViewPresenter.reloadAllEvents()
    }

    override fun onFilterChanged(filter: Int) {
        baseHistoryFragmentViewPresenter.onFilterChanged(filter)
    }

    /**
     * Shows or hides the loading progress indicator.
     * @param inProgress - whether load in progress
     */
    protected fun onLoadInProgress(inProgress: Boolean) {
        baseHistoryFragmentViewMvx.showLoadInProgress(inProgress)
    }

    /**
     * On new events loaded update data in list
     * @param fullReload - whether to scroll back to the top of the list
     */
    protected fun onEventListChanged(fullReload: Boolean) {
        // Presenter updates can arrive before a subclass has set the view, and in that case they
        // are ignored. When fullReload is true the list also scrolls back to row 0.
        if (::baseHistoryFragmentViewMvx.isInitialized) {
            baseHistoryFragmentViewMvx.refreshData()
            if (fullReload) {
                baseHistoryFragmentViewMvx.smoothScrollToPosition(0)
            }
        }
    }

    override fun deleteSelectedItems() {
        // Deletion works by position: the view reports which positions are checked, and the
        // presenter, which owns the data, removes them.
        val selectedPositions = baseHistoryFragmentViewMvx.selectedEventPositions
        baseHistoryFragmentViewPresenter.deleteSelectedItems(selectedPositions)
    }

    override fun getAdapter(): EditModeAdapter<Int> {
        return baseHistoryFragmentViewMvx.historyAdapter
    }

    override fun getEventForId(position: Int): RemoteUser {
        return baseHistoryFragmentViewPresenter.model.getRemoteUserAtPosition(position)
    }

    /**
     * The window resizes when the keyboard opens instead of being covered by it.
     */
    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }
}
