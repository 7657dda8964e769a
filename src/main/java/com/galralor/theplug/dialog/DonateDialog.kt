/*
 * Shows a donation prompt dialog, and shows nothing unless showDialog is true. It builds a styled
 * message in which only the support address text carries an "EMAIL_SUPPORT" annotation. The
 * ClickableText callback checks each tap's character offset against that annotation before calling
 * onEmailSupportClick. The buttons and the back key only forward to the caller's callbacks, and
 * the dialog keeps no state of its own, so the caller must set showDialog to false to close it.
 */
package com.galralor.theplug.dialog

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galralor.theplug.R

@Composable
fun DonateDialog(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    onDonateClick: () -> Unit,
    onEmailSupportClick: () -> Unit,
    onAlreadyDonatedClick: () -> Unit
) {
    // When showDialog is false, nothing is composed, so the dialog vanishes on the next
    // recomposition after the caller changes the flag.
    if (showDialog) {
        val donateIntro = stringResource(id = R.string.donate_intro)
        // The annotated text is rebuilt on every recomposition while the dialog is shown, because
        // it is not remembered.
        val annotatedText = buildAnnotatedString {
            withStyle(style = SpanStyle(color = Color.White, fontSize = 16.sp)) {
                append(donateIntro)
                append("\nFor any queries or help, please email ")
            }
            // The annotation covers everything appended between this push and the pop() below, so
            // only the address text becomes clickable; without pop() the trailing period would be
            // tagged as well.
            pushStringAnnotation(tag = "EMAIL_SUPPORT", annotation = "support@appmail.example")
            withStyle(
                style = SpanStyle(
                    color = Color.Cyan,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            ) {
                append("support@appmail.example")
            }
            pop()
            withStyle(style = SpanStyle(color = Color.White, fontSize = 16.sp)) {
                append(".")
            }
        }
        AlertDialog(
            modifier = Modifier
                .onKeyEvent { keyEvent ->
                    if (keyEvent.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_BACK) {
                        onDismiss()
                        true
                    } else {
                        false
                    }
                },
            onDismissRequest = onDismiss,
            containerColor = Color(0xFF1E1E1E),
            confirmButton = {
                TextButton(onClick = onDonateClick) {
                    Text(text = "Yes\uD83D\uDE4C", color = Color.White, fontSize = 16.sp)
                }
            },
            dismissButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = onAlreadyDonatedClick
                    ) {
                        Text(text = "Already Donated", color = Color.White, fontSize = 16.sp)
                    }
                    // This button uses the same onDismiss as the back key and an outside tap, so
                    // the caller cannot tell a refusal apart from a plain dismissal.
                    TextButton(
                        onClick = onDismiss
                    ) {
                        Text(text = "No - Ads Are Fine", color = Color.White, fontSize = 16.sp)
                    }
                }
            },
            title = {
                Text(text = "✨Love our app?✨", color = Color.White, fontSize = 16.sp)
            },
            text = {
                ClickableText(
                    text = annotatedText,
                    onClick = { offset ->
                        val annotations =
                            annotatedText.getStringAnnotations(tag = "EMAIL_SUPPORT", offset, offset)
                        if (annotations.isNotEmpty()) {
                            onEmailSupportClick()
                        }
                    }
                )
            })
    }
}
