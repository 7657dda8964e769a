/*
 * Focuses the supplied requester and shows the soft keyboard, but only while isSearchActive holds
 * true.
 */
package com.galralor.theplug.activity

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

suspend fun showSearchKeyboard(
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    isSearchActive: MutableState<Boolean>
) {
    if (isSearchActive.value) {
        focusRequester.requestFocus()
        // Skipped when no keyboard controller was given, though focus is still requested.
        keyboardController?.show()
    }
}
