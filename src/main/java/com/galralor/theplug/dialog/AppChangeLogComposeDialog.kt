package com.galralor.theplug.dialog

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galralor.theplug.R
import com.galralor.theplug.utility.ChangeLogProcessor

/**
 * The change log (R.raw.changelog, or the one saved under whats_new) as HTML. It opens on the
 * part since the last version, or on the full log on a first run; "show full" switches to the
 * full log.
 */
@Composable
fun AppChangeLogComposeDialog(onDismiss: () -> Unit) {
    val processor = remember { ChangeLogProcessor() }
    var full by remember { mutableStateOf(processor.shouldShowFullLogByDefault()) }
    val html = remember(full) { processor.getLogHtml(full) }
    // Captured by the title slot, so the compiler keeps it inline; its singleton lambdas are the
    // two buttons'.
    val title = stringResource(R.string.title_changelog_html)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Color.White) },
        text = {
            AndroidView(
                factory = { ctx -> WebView(ctx) },
                update = { it.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsAppChangeLogComposeDialog.okButtonText)
        },
        dismissButton = {
            if (!full) {
                TextButton(onClick = { full = true }, content = ComposableSingletonsAppChangeLogComposeDialog.showFullButtonText)
            }
        },
        containerColor = Color(0xFF1E1E1E)
    )
}
