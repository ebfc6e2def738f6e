/*
 * Picks the Material3 colour scheme and wraps content in it. On Android 12 and later it uses
 * dynamic colours taken from the system; otherwise it uses fixed light or dark schemes with three
 * custom colours.
 */
package org.dortanix.fileserver.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Only primary, secondary and tertiary are set, so every other colour role keeps its Material3
 * default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF006E1C),
    secondary = Color(0xFF52634F),
    tertiary = Color(0xFF0B57D0),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF7ADC77),
    secondary = Color(0xFFB9CCB4),
    tertiary = Color(0xFFA8C7FA),
)

// The app's Material3 theme, light or dark; the tertiary colour draws the title.
@Composable
fun ZeFileServerTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // Dynamic schemes need API 31 (S). Below that, or when dynamicColor is false, the fixed
        // schemes are used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
