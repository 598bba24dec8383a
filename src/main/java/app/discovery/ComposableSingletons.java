/*
 * Holds two cached composable lambdas for the splash content. composableLambda1 wraps
 * MaterialTheme around composableLambda0, and composableLambda0 calls
 * SplashActivityKt.showSplashScreen. Both are built once in static initializers through
 * composableLambdaInstance with fixed keys, so every caller of getComposableLambda1 gets the same
 * instance. Field order matters: composableLambda0 is assigned first, and splashContentLambda1
 * reads it when it runs.
 */
package app.discovery;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public final class ComposableSingletons {
    public static final ComposableSingletons INSTANCE = new ComposableSingletons();
    private static Function2 composableLambda0 = ComposableLambdaKt.composableLambdaInstance(360265006, false,
            (Function2) (composer, changed) -> splashContentLambda0((Composer) composer, (Integer) changed));
    private static Function2 composableLambda1 = ComposableLambdaKt.composableLambdaInstance(-1653026430, false,
            (Function2) (composer, changed) -> splashContentLambda1((Composer) composer, (Integer) changed));

    private static final Unit splashContentLambda0(Composer $composer, int $changed) {
        // The body runs only when shouldExecute agrees. When the low two bits of $changed equal 2,
        // the composer may skip, and the else branch then calls skipToGroupEnd so the group's
        // slots stay aligned with the previous composition.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(360265006, $changed, -1, "k.h.a.n.Discovery.ComposableSingletons$SplashActivityKt.lambda$360265006.<anonymous> (SplashActivity.kt:110)");
            }
            SplashActivityKt.showSplashScreen($composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    private static final Unit splashContentLambda1(Composer $composer, int $changed) {
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1653026430, $changed, -1, "k.h.a.n.Discovery.ComposableSingletons$SplashActivityKt.lambda$-1653026430.<anonymous> (SplashActivity.kt:110)");
            }
            // The three leading nulls leave MaterialTheme's own defaults in place, and
            // composableLambda0 is passed as the themed content, so the splash screen is composed
            // inside the theme.
            MaterialThemeKt.MaterialTheme(null, null, null, composableLambda0, $composer, 3072, 7);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function2 getComposableLambda1() {
        return composableLambda1;
    }
}
