/*
 * Holds two gray text labels as composable lambdas created once, so a username edit dialog can
 * pass the same instances on every recomposition.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

object UsernameEditComposeDialogSingletons {
    val usernameLabel: @Composable () -> Unit = { Text("Username", color = Color.Gray) }

    /**
     * The RowScope receiver lets this lambda fill slots typed as row content, such as Material3
     * button bodies.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.alert_dialog_cancel), color = Color.Gray) }
}
