/*
 * Holds two composable lambdas as fields of one shared object, so each is created once and passed
 * around as the same instance. One is a gray label with fixed English text, the other a gray
 * cancel label.
 */
package com.galralor.theplug.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galralor.theplug.R

/**
 * It provides lambdas for AppFeedbackComposeDialog to avoid recreating them on every recomposition.
 */
object ComposableSingletonsAppFeedbackComposeDialog {
    
    @JvmField
    val yourFeedbackLabel: @Composable () -> Unit = {
        Text(
            text = "Your Feedback",
            color = Color.Gray
        )
    }
    
    /**
     * The RowScope receiver fits button content slots, and stringResource picks the text that
     * matches the current locale.
     */
    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.alert_dialog_cancel),
            color = Color.Gray
        )
    }
}
