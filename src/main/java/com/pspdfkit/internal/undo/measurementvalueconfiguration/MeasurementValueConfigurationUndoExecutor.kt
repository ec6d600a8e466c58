/*
 * Undoes and redoes measurement value configuration edits through the editor that the fragment
 * exposes. Redo applies each edit in its recorded direction. Undo applies the opposite: an Add is
 * removed, a Remove is re-added, and a Modify goes from newConfiguration back to configuration.
 * canUndo and canRedo only check that the editor exists. Each helper reaches the editor through a
 * null-aware call, so if the editor is gone by then, the step does nothing.
 */
package com.pspdfkit.internal.undo.measurementvalueconfiguration

import com.pspdfkit.annotations.measurements.MeasurementValueConfiguration
import com.pspdfkit.internal.undo.BaseUndoExecutor
import com.pspdfkit.ui.PdfFragment

internal class MeasurementValueConfigurationUndoExecutor(private val fragment: PdfFragment) :
  BaseUndoExecutor<MeasurementValueConfigurationEdit>(
    MeasurementValueConfigurationEdit::class.java,
    null
  ) {

  /**
   * Edits can only be redone while the fragment provides a measurement value configuration editor.
   */
  override fun canRedo(edit: MeasurementValueConfigurationEdit): Boolean {
    return isEditorAvailable()
  }

  /**
   * Returns true for any class passed in, so no derived edit class is declined by this executor.
   */
  override fun <T : MeasurementValueConfigurationEdit?> handlesEditClass(
    derived: Class<T>
  ): Boolean {
    return true
  }

  /**
   * Edits can only be undone while the fragment provides a measurement value configuration editor.
   */
  override fun canUndo(edit: MeasurementValueConfigurationEdit): Boolean {
    return isEditorAvailable()
  }

  /**
   * Performs the redo of the customizable edit.
   */
  override fun doRedo(edit: MeasurementValueConfigurationEdit) {
    when (edit) {
      is MeasurementValueConfigurationEdit.Add -> addConfiguration(edit.configuration)
      is MeasurementValueConfigurationEdit.Remove -> removeConfiguration(edit.configuration)
      is MeasurementValueConfigurationEdit.Modify ->
        modifyConfiguration(edit.configuration, edit.newConfiguration)
    }
  }

  /**
   * Performs the undo of the customizable edit.
   */
  override fun doUndo(edit: MeasurementValueConfigurationEdit) {
    // Each branch is the inverse of the matching doRedo branch. Modify passes its pair in reverse
    // order.
    when (edit) {
      is MeasurementValueConfigurationEdit.Add -> removeConfiguration(edit.configuration)
      is MeasurementValueConfigurationEdit.Remove -> addConfiguration(edit.configuration)
      is MeasurementValueConfigurationEdit.Modify ->
        modifyConfiguration(edit.newConfiguration, edit.configuration)
    }
  }

  private fun addConfiguration(configuration: MeasurementValueConfiguration) {
    fragment.measurementValueConfigurationEditor?.add(configuration, false)
  }

  private fun removeConfiguration(configuration: MeasurementValueConfiguration) {
    fragment.measurementValueConfigurationEditor?.remove(configuration, false, false)
  }

  private fun modifyConfiguration(
    from: MeasurementValueConfiguration,
    to: MeasurementValueConfiguration
  ) {
    fragment.measurementValueConfigurationEditor?.modify(from, to, false, false)
  }

  /**
   * This check is shared by canUndo and canRedo, so both change together.
   */
  private fun isEditorAvailable(): Boolean {
    return fragment.measurementValueConfigurationEditor != null
  }
}
