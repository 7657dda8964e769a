/*
 * Shows the progress and result of an app update download as Compose dialogs. It starts the
 * download through AppController when first composed and stores each reported DownloadState in
 * remembered state, which drives the dialog it draws. Downloading shows a progress card that
 * cannot be closed. Complete shows a toast and asks whether to install. Error shows the message
 * with an OK button. Any other state draws nothing.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import android.os.Process
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.AppController.Companion.DownloadState
import kotlin.system.exitProcess

@Composable
fun AppUpdateComposeDialog(
  updateURL: String,
  onDismissRequest: () -> Unit
) {
  val context = LocalContext.current
  // If the context is not an Activity, the composable returns at once, so no download starts and
  // nothing is drawn.
  val activity = context as? Activity ?: return

  // Starts as Idle, which falls to the empty else branch, so nothing shows until the first
  // callback arrives. Remembering the state keeps it across recompositions.
  var downloadState by remember {
    mutableStateOf<DownloadState>(DownloadState.Idle)
  }

  // Keyed on updateURL, so the download starts once per URL rather than on every recomposition.
  // Each callback assigns downloadState, which recomposes the when below.
  LaunchedEffect(updateURL) {
    AppController.downloadAppUpdate(updateURL) { state ->
      downloadState = state
    }
  }

  // Show toast on completion
  LaunchedEffect(downloadState) {
    // Keyed on downloadState, so this check runs only when the state value changes, not on every
    // recomposition.
    if (downloadState is DownloadState.Complete) {
      AppController.showToastShort(activity.getString(R.string.update_downloaded))
    }
  }

  when (val state = downloadState) {
    is DownloadState.Downloading -> {
      // The empty dismiss lambda, together with the disabled back press and outside click, means
      // the user cannot close the card while the download runs.
      Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
          dismissOnBackPress = false,
          dismissOnClickOutside = false
        )
      ) {
        Card(
          modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
          colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) {
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            Text(
              text = stringResource(R.string.app_name),
              color = Color.White,
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))
            Text(
              text = stringResource(R.string.plugging_update),
              color = Color.LightGray,
              style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(20.dp))
            // Maps a 0–100 percentage to the 0–1 range the indicator expects; for example, 45
            // gives 0.45.
            val progress = state.percentage.toFloat() / 100f
            LinearProgressIndicator(
              progress = { progress },
              modifier = Modifier.fillMaxWidth(),
              color = MaterialTheme.colorScheme.primary,
              trackColor = Color.Gray,
            )
            Spacer(Modifier.height(8.dp))
            Text(
              text = "${state.percentage}%",
              color = Color.White,
              style = MaterialTheme.typography.bodySmall
            )
          }
        }
      }
    }

    is DownloadState.Complete -> {
      // Back press and outside taps are disabled, so the user must pick a button. Yes opens the
      // installer and then calls onDismissRequest. No calls onDismissRequest, but when
      // AppController.updateKILL equals 1 it first finishes the activity and ends the process, so
      // that call is not reached.
      AlertDialog(
        onDismissRequest = {},
        confirmButton = {
          Button(onClick = {
            AppController.launchApkInstaller(activity)
            onDismissRequest()
          }, content = ComposableSingletonsAppUpdateComposeDialog.yesButtonText)
        },
        dismissButton = {
          TextButton(onClick = {
            if (AppController.updateKILL == 1) {
              activity.finish()
              Process.killProcess(Process.myPid())
              exitProcess(1)
            }
            onDismissRequest()
          }, content = ComposableSingletonsAppUpdateComposeDialog.noButtonText)
        },
        title = ComposableSingletonsAppUpdateComposeDialog.appNameText,
        text = ComposableSingletonsAppUpdateComposeDialog.installUpdatePromptText,
        properties = DialogProperties(
          dismissOnBackPress = false,
          dismissOnClickOutside = false
        )
      )
    }

    is DownloadState.Error -> {
      // Unlike the other dialogs, this one passes onDismissRequest through, so back press, an
      // outside tap or OK all close it.
      AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
          Button(onClick = onDismissRequest, content = ComposableSingletonsAppUpdateComposeDialog.okButtonText)
        },
        title = ComposableSingletonsAppUpdateComposeDialog.updateErrorText,
        text = { Text(state.message) }
      )
    }


    else -> {

    }
  }
}
