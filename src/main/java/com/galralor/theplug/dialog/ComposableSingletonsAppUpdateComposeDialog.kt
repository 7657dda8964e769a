/*
 * Supplies six composable lambdas as shared fields for an update prompt: a title and body from
 * resources, yes and no labels, and a fixed-text error title with an OK label. Labels with a
 * RowScope receiver fit button content slots, while the others fit plain slots such as a title or
 * text.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

/**
 * It provides lambdas for AppUpdateComposeDialog to avoid recreating them on every recomposition.
 */
object ComposableSingletonsAppUpdateComposeDialog {
    
    @JvmField
    val appNameText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.app_name))
    }
    
    @JvmField
    val installUpdatePromptText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.install_update_prompt))
    }
    
    @JvmField
    val yesButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.alert_dialog_yes))
    }
    
    /**
     * Only the no label is gray, which sets it apart from the default-colored yes label.
     */
    @JvmField
    val noButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.alert_dialog_no),
            color = Color.Gray
        )
    }
    
    @JvmField
    val updateErrorText: @Composable () -> Unit = {
        Text(text = "Update Error")
    }
    
    @JvmField
    val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}
