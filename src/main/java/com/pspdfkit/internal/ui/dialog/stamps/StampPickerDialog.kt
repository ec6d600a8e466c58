/*
 * Shows a StampPickerView inside a dialog fragment whose state lives in an activity-scoped
 * StampPickerViewModel, so the items and flags survive the dialog being recreated. onCreateDialog
 * obtains the view model and starts collecting its flows, setupDialog then builds the view, and
 * onStart sizes the window against the screen. The view model must be assigned before any other
 * member reads it. The listener is a plain field, so after recreation callers reattach it through
 * findWithListener or show.
 */
package com.pspdfkit.internal.ui.dialog.stamps

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.PointF
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.pspdfkit.R
import com.pspdfkit.annotations.stamps.StampPickerItem
import com.pspdfkit.internal.utilities.toPixels
import kotlinx.coroutines.launch

internal class StampPickerDialog : AppCompatDialogFragment() {

    interface StampPickerListener {
        fun onStampSelected(stampAnnotation: StampPickerItem, openCustomStampCreator: Boolean)
    }

    /**
     * Assigned in onCreateDialog; pageIndex, touchedPoint, submitCustomStamp and setupDialog throw
     * if they run before that.
     */
    private lateinit var viewmodel: StampPickerViewModel
    /**
     * Not kept in arguments or saved state, so it is null after recreation until show or
     * findWithListener sets it again.
     */
    private var listener: StampPickerListener? = null
    private var stampPickerView: StampPickerView? = null
    private var stampItems = listOf<StampPickerItem>()

    /**
     * Read from the view model's current state, so the value outlives this fragment instance.
     */
    val pageIndex: Int get() = viewmodel.stampData.value.pageIndex

    val touchedPoint: PointF? get() = viewmodel.stampData.value.touchedPoint

    private fun observeViewModel() {
        lifecycleScope.launch {
            // Collection stops when the dialog stops and restarts on each start, so the view
            // receives the latest values whenever it becomes visible again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewmodel.stampData.collect { stampData ->
                        stampItems = stampData.items
                        // The view is null until setupDialog runs; the next start re-collects and
                        // delivers the current items then.
                        stampPickerView?.setItems(stampData.items)
                    }
                }
                launch {
                    viewmodel.customStampItem.collect { customStampItem ->
                        customStampItem?.let { stampPickerView?.setCustomStampAnnotation(it) }
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val owner = requireActivity()
        val viewModelFactory = StampPickerViewModel.FACTORY
        // Scoped to the activity rather than the fragment, so a recreated dialog finds the same
        // state.
        viewmodel = ViewModelProvider(owner, viewModelFactory).get(StampPickerViewModel::class.java)
        observeViewModel()
        // Must precede super.onCreateDialog, which builds the dialog with this theme.
        setStyle(STYLE_NO_FRAME, R.style.PSPDFKit_Dialog_Light_Panel_Dim)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null && dialog.window != null) {
            val styledAttributes = StampPickerView.obtainStyledAttributes(requireContext())
            // Obtain max height and width from styled attributes with the following defaults.
            val maxHeight = styledAttributes.getDimensionPixelSize(
                R.styleable.pspdf__StampPicker_pspdf__maxHeight,
                requireContext().toPixels(560)
            )
            val maxWidth = styledAttributes.getDimensionPixelSize(
                R.styleable.pspdf__StampPicker_pspdf__maxWidth,
                requireContext().toPixels(480)
            )
            styledAttributes.recycle()
            val displayMetrics = resources.displayMetrics
            // Example: a maxWidth of 480 dp at density 2 gives 960 px. A 1080 px wide screen gets
            // a 960 px wide window, while a 720 px screen goes full width.
            val isFullscreen = displayMetrics.widthPixels < maxWidth
            val isVerticalFullscreen = displayMetrics.heightPixels < maxHeight
            dialog.window?.setLayout(
                if (isFullscreen) WindowManager.LayoutParams.MATCH_PARENT else maxWidth,
                if (isFullscreen || isVerticalFullscreen) WindowManager.LayoutParams.MATCH_PARENT else maxHeight
            )
            dialog.window?.setGravity(Gravity.CENTER)
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Only the width condition is passed to the view; a vertical-only fill leaves it
            // false.
            stampPickerView?.isFullscreen = isFullscreen
        }
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // Starts with the stored flag, so a recreated dialog reopens the custom creator if it was
        // open.
        val picker = StampPickerView(
            requireContext(),
            viewmodel.stampData.value.isCustomCreatorOpen,
            object : StampPickerView.Listener {
                override fun onStampSelected(stampType: StampPickerItem, openCustomStampCreator: Boolean) {
                    // Stored before notifying, so the state is current if the listener recreates
                    // the dialog.
                    viewmodel.setCustomCreatorOpen(openCustomStampCreator)
                    listener?.onStampSelected(stampType, openCustomStampCreator)
                }

                override fun onClose() {
                    // The first close collapses an open custom creator, and only a close without
                    // it dismisses the dialog.
                    stampPickerView?.let { picker ->
                        if (picker.isCustomCreatorShown) {
                            picker.hideCustomCreator()
                        } else {
                            dismiss()
                        }
                    }
                }
            }
        )
        stampPickerView = picker
        dialog.setContentView(picker)
    }

    fun submitCustomStamp(customStampAnnotation: StampPickerItem) {
        // The view receives the result through the customStampItem collector, not directly.
        viewmodel.addCustomStamp(customStampAnnotation)
    }

    /**
     * Returns null when the view has not been created.
     */
    fun closeStampView() = stampPickerView?.close()

    companion object Factory {
        private const val FRAGMENT_TAG = "com.pspdfkit.ui.dialog.stamps.StampPickerDialog.FRAGMENT_TAG"

        @JvmStatic
        fun find(fragmentManager: FragmentManager): StampPickerDialog? {
            return fragmentManager.findFragmentByTag(FRAGMENT_TAG) as StampPickerDialog?
        }

        @JvmStatic
        fun findWithListener(fragmentManager: FragmentManager, listener: StampPickerListener): StampPickerDialog? {
            val dialog = find(fragmentManager)
            if (dialog != null) {
                dialog.listener = listener
            }
            return dialog
        }

        private fun findOrCreate(fragmentManager: FragmentManager): StampPickerDialog {
            // Reusing a found fragment keeps a single picker under the tag.
            return find(fragmentManager) ?: StampPickerDialog().apply {
                arguments = Bundle()
            }
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager, listener: StampPickerListener) =
            findOrCreate(fragmentManager).also { stampDialog ->
                stampDialog.listener = listener
                // Avoids adding the same fragment to the manager a second time.
                if (!stampDialog.isAdded) {
                    stampDialog.show(fragmentManager, FRAGMENT_TAG)
                }
            }
    }
}
