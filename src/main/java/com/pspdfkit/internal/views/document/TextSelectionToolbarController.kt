/*
 * Decides which popup toolbar is visible over a PDF fragment: the text selection toolbar, or a
 * paste toolbar for manual copy and paste. Only one toolbar is tracked as active at a time, and
 * every show path dismisses the previous one first. As a handle listener it records the handle
 * drag state, hiding the text selection toolbar during a drag and showing it again afterwards. A
 * delayed reshow can be scheduled, which runs on the main thread 150 ms later and redisplays
 * whichever toolbar is still active. Dismissing cancels that pending reshow.
 */
package com.pspdfkit.internal.views.document

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import androidx.annotation.IntRange
import com.pspdfkit.AppResources
import com.pspdfkit.internal.annotations.clipboard.CopyPasteManagerProvider
import com.pspdfkit.internal.specialMode.handler.TextSelectionSpecialModeHandler
import com.pspdfkit.internal.utilities.threading.disposeSafely
import com.pspdfkit.internal.views.page.handler.TextSelectionHandle
import com.pspdfkit.listeners.OnPreparePopupToolbarListener
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.PopupToolbar
import com.pspdfkit.ui.toolbar.popup.PdfTextSelectionPopupToolbar
import com.pspdfkit.ui.toolbar.popup.PopupToolbarMenuItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class TextSelectionToolbarController(
    private val fragment: PdfFragment,
    private val copyPasteManagerProvider: CopyPasteManagerProvider
) : TextSelectionHandle.Listener {
    // Toolbar offering the paste action in the manual copy paste mode.
    private val popupToolbar: Lazy<PopupToolbar> = lazy {
        // Built once on first access, with the paste entry as its only menu item.
        createPopupToolbar().apply {
            setMenuItems(
                listOf(
                    PopupToolbarMenuItem(
                        AppResources.id.pspdf__text_selection_toolbar_item_paste_annotation,
                        AppResources.string.pspdf__paste
                    )
                )
            )
        }
    }
    private val textSelectionToolbar: Lazy<PdfTextSelectionPopupToolbar?> = lazy {
        // The configuration check runs only on first access, and the result is cached by lazy.
        if (!fragment.configuration.isTextSelectionPopupToolbarEnabled) null else PdfTextSelectionPopupToolbar(
            fragment
        )
    }
    /**
     * Gates showTextSelectionToolbar, which only displays the toolbar while this is NO_DRAG.
     */
    private var dragStatus: TextSelectionHandle.DragStatus = TextSelectionHandle.DragStatus.NO_DRAG

    // This is the currently visible toolbar.
    private var activeToolbar: PopupToolbar? = null
    /**
     * Disposed before each reschedule and on dismiss, so at most one reshow is pending.
     */
    private var pendingShowTask: Disposable? = null
    private var prepareListener: OnPreparePopupToolbarListener? = null

    fun setPrepareListener(prepareListener: OnPreparePopupToolbarListener?) {
        this.prepareListener = prepareListener
    }

    fun dismissActiveToolbar() {
        // Without this, a timer started earlier could still call reshowToolbar and bring back a
        // toolbar that was just dismissed.
        disposeSafely(pendingShowTask)

        activeToolbar?.let {
            it.dismiss()
            // Only the default copy/paste toolbar reference is cleared here.
            if (it == getPopupToolbar()) {
                // The text selection toolbar stays recorded as active, so a later
                // scheduleTextSelectionToolbar can show it again.
                activeToolbar = null
            }
        }
    }

    fun scheduleTextSelectionToolbar() {
        disposeSafely(pendingShowTask)
        // The scheduler posts each task to a main-looper Handler, so reshowToolbar runs on the UI
        // thread once the timer completes.
        pendingShowTask = Completable
            .timer(150L, TimeUnit.MILLISECONDS, Schedulers.from { Handler(Looper.getMainLooper()).post(it) })
            .subscribe(this::reshowToolbar)
    }

    fun showTextSelectionToolbar(textSelectionSpecialModeHandler: TextSelectionSpecialModeHandler) {
        // Null when the configuration disables the text selection popup, so nothing happens.
        val toolbar = getTextSelectionToolbar() ?: return

        toolbar.bindController(textSelectionSpecialModeHandler)
        // Runs after binding, so the listener can adjust a toolbar that already knows the current
        // selection.
        prepareListener?.onPrepareTextSelectionPopupToolbar(toolbar)
        // The previous toolbar is dismissed even if a drag then keeps the new one hidden.
        activeToolbar?.dismiss()

        // Don't show while a handle is being dragged.
        if (dragStatus == TextSelectionHandle.DragStatus.NO_DRAG) {
            toolbar.showForSelectedText()
            activeToolbar = toolbar
        }
    }

    fun hideActiveToolbar() {
        activeToolbar?.dismiss()
        activeToolbar = null
    }

    fun showCopyPasteToolbar(@IntRange(from = 0) pageIndex: Int, x: Float, y: Float) {
        val copyPasteManager = copyPasteManagerProvider.copyPasteManager ?: return
        // Paste is only offered when the manager has content to paste and the configuration
        // enables copy and paste.
        if (copyPasteManager.canPaste() && fragment.configuration.isCopyPasteEnabled) {
            // Replaced on every call, so the click handler always uses the latest page index and
            // coordinates.
            getPopupToolbar().setOnPopupToolbarItemClickedListener { menuItem ->
                if (menuItem.id == AppResources.id.pspdf__text_selection_toolbar_item_paste_annotation) {
                    // Checked again at click time because canPaste can change after the toolbar
                    // was shown.
                    if (copyPasteManager.canPaste()) {
                        copyPasteManager.pasteAt(pageIndex, PointF(x, y)).subscribe()
                    }
                    getPopupToolbar().dismiss()
                }
                // Returns true for every item, not only for the paste entry.
                true
            }
            showToolbarAt(getPopupToolbar(), pageIndex, x, y)
        }
    }

    fun showToolbarAt(toolbar: PopupToolbar, pageIndex: Int, x: Float, y: Float) {
        hideActiveToolbar()
        toolbar.show(pageIndex, x, y)
        activeToolbar = toolbar
    }

    /**
     * This is called when the text selection handle drag status is changing.
     */
    override fun onHandleDragStatusChanged(handleDragStatus: TextSelectionHandle.DragStatus) {
        // With no text selection toolbar, dragStatus is never updated and stays NO_DRAG.
        val toolbar = getTextSelectionToolbar() ?: return
        dragStatus = when (handleDragStatus) {
            TextSelectionHandle.DragStatus.DRAGGING_LEFT,
            TextSelectionHandle.DragStatus.DRAGGING_RIGHT -> {
                // User started (or kept) dragging a handle, always hide the toolbar while that happens.
                toolbar.dismiss()
                handleDragStatus
            }
            else -> {
                // User is not dragging anymore, so show the toolbar again.
                toolbar.showForSelectedText()
                TextSelectionHandle.DragStatus.NO_DRAG
            }
        }
    }

    private fun reshowToolbar() {
        // Nothing is shown if no toolbar is recorded as active.
        val toolbar = activeToolbar ?: return

        if (toolbar is PdfTextSelectionPopupToolbar) {
            // Text selection toolbar is shown based on the selected text.
            toolbar.showForSelectedText()
        } else {
            toolbar.showAgain()
        }
    }

    private fun getPopupToolbar(): PopupToolbar = popupToolbar.value

    private fun getTextSelectionToolbar(): PdfTextSelectionPopupToolbar? = textSelectionToolbar.value

    /**
     * @return Creates a new PopupToolbar for this fragment.
     */
    fun createPopupToolbar(): PopupToolbar = PopupToolbar(fragment)
}
