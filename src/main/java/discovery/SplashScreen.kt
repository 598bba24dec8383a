package discovery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import app.discovery.ComposableSingletons

/** The splash drawn inside MaterialTheme. */
@Suppress("UNCHECKED_CAST")
@Composable
fun SplashScreen() {
    (ComposableSingletons.INSTANCE.composableLambda1 as (Composer, Int) -> Unit).invoke(currentComposer, 0)
}
