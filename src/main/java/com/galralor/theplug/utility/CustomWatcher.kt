/*
 * Empties a paired TextView whenever text changes in the watched view, but only when that view's
 * id is one of the listed input fields. The other two callbacks do nothing.
 */
package com.galralor.theplug.utility

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.galralor.theplug.R

class CustomWatcher(private val view: View, private val textView: TextView) : TextWatcher {

    override fun afterTextChanged(editable: Editable) {
        // Every listed id gets the same result, so typing in et_login_email empties textView. An
        // id that is not listed leaves textView untouched.
        when (view.id) {
            R.id.edtFeedback, R.id.edtRequest -> textView.text = ""
            R.id.et_login_email, R.id.et_login_password -> textView.text = ""
            R.id.et_register_name, R.id.et_register_email, R.id.et_register_password -> textView.text = ""
            R.id.et_new_playlist -> textView.text = ""
            R.id.et_edit_name, R.id.et_edit_email -> textView.text = ""
            R.id.et_new_password, R.id.et_confirm_new_password -> textView.text = ""
            R.id.et_forpass_email -> textView.text = ""
            R.id.et_cp_old_password, R.id.et_cp_new_password -> textView.text = ""
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }
}
