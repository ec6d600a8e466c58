package com.pspdfkit.internal.forms

import com.pspdfkit.annotations.actions.AnnotationTriggerEvent
import com.pspdfkit.annotations.actions.JavaScriptAction
import com.pspdfkit.datastructures.Range
import com.pspdfkit.forms.CheckBoxFormElement
import com.pspdfkit.forms.ChoiceFormElement
import com.pspdfkit.forms.ComboBoxFormElement
import com.pspdfkit.forms.FormElement
import com.pspdfkit.forms.RadioButtonFormElement
import com.pspdfkit.forms.TextFormElement
import com.pspdfkit.forms.TextInputFormat
import com.pspdfkit.internal.jni.NativeTextRange
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Returns the quoted parameter of the `AF..._Keystroke` call in the form change script, if any.
 */
fun FormElement.getKeystrokeParameter(): String? {
    val keystrokeScript = getFormChangedScript() ?: return null
    // The argument must be one quoted string directly inside the parentheses.
    // AFDate_Keystroke("mm/dd/yyyy") yields mm/dd/yyyy, while a call such as AFNumber_Keystroke(2,
    // 0) does not match and gives null. The call may appear anywhere in the script.
    val regex = Regex("AF\\w+_Keystroke.*\\(\"(.*)\"\\)")
    return regex.find(keystrokeScript)?.groupValues?.get(1)
}

/**
 * Returns the text input format derived from the form change script.
 *
 * Returns `TextInputFormat.NORMAL` if there is no script or no known keystroke function in it.
 */
fun FormElement.getTextInputFormat(): TextInputFormat {
    val keystrokeScript = getFormChangedScript() ?: return TextInputFormat.NORMAL

    // Unlike getKeystrokeParameter, the call must start the script, so leading whitespace or an
    // earlier statement gives NORMAL.
    return when {
        keystrokeScript.startsWith("AFNumber_Keystroke") -> TextInputFormat.NUMBER
        keystrokeScript.startsWith("AFDate_Keystroke") -> TextInputFormat.DATE
        keystrokeScript.startsWith("AFTime_Keystroke") -> TextInputFormat.TIME
        else -> TextInputFormat.NORMAL
    }
}

/** Returns the form change script associated with this element's annotation or, failing that, its form field, if any. */
fun FormElement.getFormChangedScript(): String? {
    // The annotation's action takes precedence over the field's. A non-JavaScript action is
    // skipped as if absent.
    val action =
        annotation.internal.getAdditionalAction(AnnotationTriggerEvent.FORM_CHANGED) as? JavaScriptAction
            ?: formField.getAdditionalAction(AnnotationTriggerEvent.FORM_CHANGED) as? JavaScriptAction
            ?: return null

    return action.script
}

/**
 * This is an exact, case-sensitive match on the option label.
 */
private fun ChoiceFormElement.hasOption(option: String): Boolean = indexOfOption(option) >= 0

/** Returns the display text for the selected options on this [ChoiceFormElement]. */
internal val ChoiceFormElement.selectedDisplayText: String
    get() {
        if (this is ComboBoxFormElement) {
            // Custom text takes precedence over selected options. Several selected options are
            // joined as "A,B".
            customText?.let { return it }
        }
        return selectedIndexes.joinToString(separator = ",") { i -> options[i].label }
    }

/** Returns the index of the option with the given label, or -1 if there is none. */
private fun ChoiceFormElement.indexOfOption(option: String): Int = options.indexOfFirst { it.label == option }

/**
 * Sets the selection of this [ChoiceFormElement] based on the given text.
 * The text can represent a single option label or multiple comma-separated labels.
 * If the text cannot be matched to existing options and this is a ComboBox,
 * it sets a custom text value instead.
 */
internal fun ChoiceFormElement.setSelectionFromText(contents: String?) {
    // Null clears both custom text and selection.
    if (contents == null) {
        if (this is ComboBoxFormElement) {
            setCustomText(null)
        }
        selectedIndexes = emptyList()
        return
    }
    // Try single value first to avoid splitting unnecessarily for single selections.
    val singleValueIndex = indexOfOption(contents)
    if (singleValueIndex >= 0) {
        selectedIndexes = listOf(singleValueIndex)
        return
    }

    // A label containing a comma only matches as a whole in the single-value check above. Here
    // "A,B" is split into "A" and "B".
    val valuesToSet = contents.split(",")
    // Try just the individual comma separated values of the option.
    // This will handle the case where some of these are custom values.
    if (valuesToSet.any { !hasOption(it) }) {
        if (this is ComboBoxFormElement) {
            // If a custom value was set return after setting the value, as we're not going to commit.
            setCustomText(contents)
        }
        return
    }
    // Indexes follow the order in the text. Repeated labels give repeated indexes, so "A,A"
    // becomes [i, i].
    selectedIndexes = valuesToSet.map { indexOfOption(it) }
}

/**
 * Executes the keystroke event for a text form field with the given parameters.
 *
 * @param contents The current value of the text field.
 * @param change Text being added or removed.
 * @param range Range to add or remove the text to.
 * @param isFinal True if the contents reflect the final state of the field.
 * @return [KeystrokeResult] containing the validated text and an error message if validation failed.
 */
internal fun TextFormElement.executeTextKeystroke(
    contents: String,
    change: String,
    range: Range,
    isFinal: Boolean,
): KeystrokeResult {
    val document = annotation.internal.internalDocument
    var changedContents: String? = contents
    var commitValue = true
    if (document?.javaScriptProvider?.isJavaScriptEnabled == true) {
        val nativeRange = NativeTextRange(range.startPosition, range.length, ArrayList(), ArrayList())
        val result =
            formField.internal.nativeFormControl.executeKeystrokeEventForTextSelection(
                contents,
                change,
                nativeRange,
                isFinal,
            )
        // On error the contents are null and the message is returned, which callers use to tell
        // failure apart from rejection.
        if (result.error != null) {
            return KeystrokeResult(null, result.error?.message)
        }
        val rc = result.event
        // A script that sets rc to false rejects the keystroke. The result then has neither
        // contents nor error.
        if (rc != null && !rc.rc) {
            // We don't accept this, revert.
            commitValue = false
        }
        // May be null when the native result carries no value.
        changedContents = result.value?.stringValue
    } else {
        // Without JavaScript the change is applied literally. Replacing range 1 until 2 of "abc"
        // with "X" gives "aXc".
        changedContents = contents.replaceRange(range.startPosition, range.endPosition, change).toString()
    }
    return if (commitValue) KeystrokeResult(changedContents, null) else KeystrokeResult(null, null)
}

/**
 * Executes the keystroke event for a combo box or list box form field.
 *
 * @param contents The current value of the combo box text field.
 * @return [KeystrokeResult] containing the validated text and an error message if validation failed.
 */
internal fun ChoiceFormElement.executeComboKeystroke(contents: String): KeystrokeResult {
    val document = annotation.internal.internalDocument
    var changedContents: String? = contents
    var commitValue = true
    // With JavaScript disabled the contents are returned unchanged.
    if (document?.javaScriptProvider?.isJavaScriptEnabled == true) {
        val result =
            formField.internal.nativeFormControl.executeKeystrokeEventForComboOrListFields(contents)
        if (result.error != null) {
            return KeystrokeResult(null, result.error?.message)
        }
        val rc = result.event
        if (rc != null && !rc.rc) {
            // We don't accept this, revert.
            commitValue = false
        }
        changedContents = result.value?.stringValue
    }
    return if (commitValue) KeystrokeResult(changedContents, null) else KeystrokeResult(null, null)
}

/**
 * Executes a block of code as a [Single] on the thread from
 * the annotation's internal document.
 *
 * @param R The type of result of the [block].
 * @param block The block to be executed.
 * @return A [Single] representation of the result.
 */
internal fun <R> FormElement.executeAsSingle(block: (FormElement) -> R): Single<R> {
    val document = annotation.internal.internalDocument
    // A detached element fails with IllegalStateException when subscribed. Otherwise the block
    // runs lazily on the document's scheduler, only after subscription.
    if (document == null) {
        return Single.error(IllegalStateException("Can't set value to form elements that are not attached to a document!"))
    } else {
        return Single.fromCallable { block(this) }.subscribeOn(document.getScheduler(5))
    }
}

/**
 * Executes a block of code as a [Completable] on the thread from
 * the annotation's internal document.
 *
 * @param block The block to be executed.
 * @return A [Completable] representation of the result.
 */
internal fun FormElement.executeAsCompletable(block: (FormElement) -> Unit): Completable {
    val document = annotation.internal.internalDocument
    if (document == null) {
        return Completable.error(IllegalStateException("Can't set value to form elements that are not attached to a document!"))
    } else {
        return Completable.fromAction { block(this) }.subscribeOn(document.getScheduler(5))
    }
}

/**
 * Commits the selection of this [ChoiceFormElement].
 *
 * Executes the keystroke event on the currently selected display text and updates the
 * selection from its result. Nothing changes if the script reports an error.
 */
public fun ChoiceFormElement.commitSelection() {
    val (changedContents, rcError) = executeComboKeystroke(selectedDisplayText)
    // Only an error message skips the update. A rejected keystroke returns null contents, and
    // setSelectionFromText treats null as clearing the selection.
    if (rcError == null) {
        // Update the selection based on the result of the Keystroke script.
        setSelectionFromText(changedContents)
    }
}

/**
 * Sets the text of this text form element asynchronously.
 *
 * @param text The text to be set.
 * @return A [Single] that emits the result `Boolean` representing if the operation was successful.
 */
public fun TextFormElement.setTextAsync(text: String): Single<Boolean> {
    return executeAsSingle { setTextOnElement(text, it) }
}

private fun TextFormElement.setTextOnElement(text: String?, element: FormElement) = setText(text)

/**
 * Selects this [RadioButtonFormElement] asynchronously.
 *
 * @return A [Single] that emits the result `Boolean` representing if the operation was successful.
 */
public fun RadioButtonFormElement.selectAsync(): Single<Boolean> {
    return executeAsSingle { selectOnElement(it) }
}

private fun RadioButtonFormElement.selectOnElement(element: FormElement) = select()

/**
 * Toggles the selection state of this [CheckBoxFormElement] asynchronously.
 *
 * @return A [Single] that emits the result `Boolean` representing if the operation was successful.
 */
public fun CheckBoxFormElement.toggleAsync(): Single<Boolean> {
    return executeAsSingle { toggleOnElement(it) }
}

private fun CheckBoxFormElement.toggleOnElement(element: FormElement) = toggleSelection()

/**
 * Sets the selected indexes of this choice form element asynchronously, after which the selection is committed.
 *
 * @param selectedIndexes The list of indexes to set as selected.
 * @return A [Completable] that represents the operation.
 */
public fun ChoiceFormElement.setSelectedIndexesAsync(selectedIndexes: List<Int>): Completable {
    return executeAsCompletable { setSelectedIndexesOnElement(selectedIndexes, it) }
}

private fun ChoiceFormElement.setSelectedIndexesOnElement(selectedIndexes: List<Int>, element: FormElement) {
    this.selectedIndexes = selectedIndexes
    // Runs the keystroke script on the new selection's display text, which may rewrite or clear
    // the selection.
    commitSelection()
}

/**
 * Sets the custom [customValue] of this combo box form element asynchronously.
 *
 * @return A [Single] that emits the result `Boolean` representing if the operation was successful.
 */
public fun ComboBoxFormElement.setCustomTextAsync(customValue: String?): Single<Boolean> {
    return executeAsSingle { setCustomTextOnElement(customValue, it) }
}

private fun ComboBoxFormElement.setCustomTextOnElement(customValue: String?, element: FormElement): Boolean {
    // Only a successful custom-text change is committed. Otherwise false is emitted and nothing
    // else changes.
    if (setCustomText(customValue)) {
        commitSelection()
        return true
    }
    return false
}
