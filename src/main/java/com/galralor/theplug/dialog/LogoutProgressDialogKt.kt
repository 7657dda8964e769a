/*
 * Shows a modal progress dialog with a red spinner beside a white message on a dark card. Back
 * press, outside taps and the dismiss callback all do nothing, so the caller hides it by no longer
 * composing it.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun LogoutProgressDialog(
    message: String
) {
    // With both dismiss properties off and an empty callback, the user cannot close this dialog.
    // It stays until the caller's state stops composing it.
    Dialog(
        onDismissRequest = {}, // not dismissible
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        // The card takes 85% of the width the dialog window allows, not the full screen width.
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF1E1E1E)
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // No progress value is passed, so the spinner runs indeterminately at a fixed 36dp
                // size.
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color.Red,
                    strokeWidth = 3.dp
                )

                Spacer(modifier = Modifier.width(20.dp))

                // The text is measured after the spinner and the spacer, so a long message wraps
                // within the width that remains.
                Text(
                    text = message,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
