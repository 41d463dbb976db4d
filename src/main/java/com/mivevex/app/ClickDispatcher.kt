/*
 * Routes view clicks to one of several actions chosen by kind, casting target to the type that
 * action expects, so kind and target must be passed as a matching pair.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.mivevex.app

import android.text.method.PasswordTransformationMethod
import android.view.View
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.DropdownMenuEndIconDelegate
import com.google.android.material.textfield.PasswordToggleEndIconDelegate

internal class ClickDispatcher(
    private val kind: Int,
    private val target: Any
) : View.OnClickListener {
    /**
     * Kind 0 retries the page, 2 clears the text field and refreshes its icon, and 3 toggles the
     * dropdown. Any other kind flips password masking, then puts the caret back at the selection
     * end it read beforehand. A field with no edit text makes that branch return early.
     */
    override fun onClick(view: View) { when (kind) { 0 -> (target as MainActivity).retryCurrentOrInitialPage(); 1 -> { (target as MaterialDatePicker<*>).getDateSelector(); throw NullPointerException() }; 2 -> (target as ClearTextEndIconDelegate).editText?.let { it.text?.clear(); target.refreshIconState() }; 3 -> (target as DropdownMenuEndIconDelegate).showHideDropdown(); else -> (target as PasswordToggleEndIconDelegate).let { val start = it.editText?.selectionEnd ?: return; it.editText?.transformationMethod = if (it.editText?.transformationMethod is PasswordTransformationMethod) null else PasswordTransformationMethod.getInstance(); if (start >= 0) it.editText?.setSelection(start); it.refreshIconState() } } }
}
