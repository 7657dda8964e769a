/*
 * Shows a dialog whose body is a platform TextView holding HTML text built from the current
 * Activity, wrapped in a vertically scrolling Compose layout, and closed by the same callback from
 * the button or outside dismissal.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.galralor.theplug.app.AppController

/**
 * Shows the EULA / privacy statement as scrollable HTML text in an alert dialog.
 * Renders nothing when the current context is not an [Activity].
 */
@Composable
fun PrivacyStatementComposeDialog(
    onDismissRequest: () -> Unit
) {
    // A non-Activity context makes the function return before the dialog is composed, so
    // onDismissRequest is never called.
    val activity = LocalContext.current as? Activity ?: return
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = PrivacyStatementTitle,
        text = {
            val scroll = rememberScrollState()
            AndroidView(
                factory = { ctx ->
                    TextView(ctx).apply {
                        // The factory runs when the view is first created and there is no update
                        // block, so the text is not refreshed on recomposition.
                        text = HtmlCompat.fromHtml(
                            AppController.eulaGDPRString(activity),
                            0
                        )
                        // Opaque ARGB literal narrowed to Int because setTextColor takes an Int.
                        setTextColor(0xFFCCCCCC.toInt())
                        // TextView treats this float as scaled pixels.
                        textSize = 14f
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scroll)
            )
        },
        confirmButton = {
            TextButton(onClick = onDismissRequest, content = PrivacyStatementCloseButtonText)
        }
    )
}
