package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

/**
 * The licence agreement (eula_* strings). Each opening is counted once with the backend
 * (counteula); recompositions do not count again.
 */
@Composable
fun AppEulaComposeDialog(onDismiss: () -> Unit) {
    LaunchedEffect(Unit) {
        AppController.incrementEULA()
    }

    // The texts are read here and captured by the slots below, so the compiler keeps the slot
    // lambdas inline and its only singleton lambda is the close button's.
    val eulaTitle = stringResource(R.string.eula_title)
    val eulaText = stringResource(R.string.eula_string)
    val eulaGdpr = stringResource(R.string.eula_gdpr)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(eulaTitle, color = Color.White) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(eulaText, color = Color.LightGray)
                Spacer(modifier = Modifier.height(12.dp))
                Text(eulaGdpr, color = Color.LightGray)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsAppEulaComposeDialog.closeButtonText)
        },
        containerColor = Color(0xFF1E1E1E)
    )
}
