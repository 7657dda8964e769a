package com.galralor.theplug.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// App colours, from res/values/colors.xml
val PlugBlack = Color(0xFF000000)
val plugSurface = Color(0xFF212121)
val PlugRed = Color(0xFFD32F2F)
val PlugGrey = Color(0xFF9E9E9E)

private val DarkColors = darkColorScheme(
    primary = PlugRed,
    secondary = PlugGrey,
    background = PlugBlack,
    surface = plugSurface,
    onPrimary = Color.White,
    onBackground = Color.White,
    onSurface = Color.White
)

// The screens paint their own dark surfaces in light mode too, so the text on them stays light
private val LightColors = lightColorScheme(
    primary = PlugRed,
    secondary = PlugGrey,
    onBackground = Color.White,
    onSurface = Color.White,
    onSurfaceVariant = Color.LightGray
)

/**
 * The app's Material 3 theme. dynamicColor takes the wallpaper colours where the system has them
 * (Android 12 and later).
 */
@Composable
fun ThePlugTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
