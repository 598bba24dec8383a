/*
 * Draws an animated splash screen. A full-size gradient box centers a column that holds an inner
 * box and two text lines; inside the inner box, a canvas paints four expanding rings behind a
 * circular launcher icon whose scale pulses. showSplashScreen is the public entry and forwards to
 * drawSplashScreen. drawSplashScreen builds the animations, remembers the icon painter and the
 * draw lambda, and emits three nested layout nodes that it closes in reverse order. drawRipples
 * runs on draw passes and reads the four ripple states there, not during composition, and
 * restartSplashScreen re-enters drawSplashScreen when its restart scope is invalidated.
 */
package app.discovery;

import androidx.compose.animation.core.AnimationSpecKt;
import androidx.compose.animation.core.EasingKt;
import androidx.compose.animation.core.InfiniteRepeatableSpec;
import androidx.compose.animation.core.InfiniteTransition;
import androidx.compose.animation.core.InfiniteTransitionKt;
import androidx.compose.animation.core.RepeatMode;
import androidx.compose.animation.core.StartOffset;
import androidx.compose.animation.core.TweenSpec;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.CanvasKt;
import androidx.compose.foundation.ImageKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.State;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.draw.ClipKt;
import androidx.compose.ui.draw.ScaleKt;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.graphics.AndroidImageBitmap_androidKt;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.drawscope.DrawScope;
import androidx.compose.ui.graphics.drawscope.Stroke;
import androidx.compose.ui.graphics.painter.BitmapPainter;
import androidx.compose.ui.layout.ContentScale;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnitKt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableKt;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.drawable.Drawable;

import cysalin.tvremote.philips.R;

import java.util.Iterator;
import java.util.Objects;

public abstract class SplashActivityKt {
    /**
     * pulseColorStart and pulseColorEnd are the two colors in the list handed to the outer box's
     * background brush. rippleColor and glowColor, together with a ring's progress, give that
     * ring's color in drawRipples.
     */
    private static final long pulseColorStart = ColorKt.Color(4279703580L);
    private static final long pulseColorEnd = ColorKt.Color(4278519045L);
    private static final long rippleColor = ColorKt.Color(4278248959L);
    private static final long glowColor = ColorKt.Color(4279592384L);

    /**
     * Composes the whole screen inside one restart group. $changed carries the caller's change
     * bits and is also captured by the restart lambda registered at the end.
     */
    private static final void drawSplashScreen(Composer composer, int $changed) {
        Composer $composer = composer.startRestartGroup(-2117985969);
        // If shouldExecute returns false, the else branch skips to the group end and reuses what
        // was composed before, so the remembered slots below keep their positions.
        if ($composer.shouldExecute($changed != 0, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-2117985969, $changed, -1, "k.h.a.n.Discovery.SplashScreen (SplashActivity.kt:200)");
            }
            Context cx = (Context) $composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
            Density density = (Density) $composer.consume(CompositionLocalsKt.getLocalDensity());
            // rememberedValue returns Composer.Empty only the first time this slot is reached, so
            // later compositions take the stored BitmapPainter from the slot instead of building a
            // new one.
            Object iconBitmap = $composer.rememberedValue();
            Composer.Companion composerCompanion = Composer.Companion;
            if (iconBitmap == composerCompanion.getEmpty()) {
                // Splash icon drawable, rasterized once to 192x192 and remembered
                Drawable drawable = ContextCompat.getDrawable(cx, R.mipmap.ic_launcher);
                // checkNotNull throws if the mipmap can't be loaded, so a missing icon fails the
                // first composition instead of drawing nothing.
                Intrinsics.checkNotNull(drawable);
                BitmapPainter imageBitmap = new BitmapPainter(AndroidImageBitmap_androidKt.asImageBitmap(DrawableKt.toBitmap$default(drawable, 192, 192, null, 4, null)), 0L, 0L, 6, null);
                $composer.updateRememberedValue(imageBitmap);
                iconBitmap = imageBitmap;
            }
            BitmapPainter iconPainter = (BitmapPainter) iconBitmap;
            // The pulse value moves between 0.93 and 1.03 over an 1800 ms tween. Because
            // RepeatMode.Reverse is used, it glides back down instead of jumping from the top
            // value to the bottom.
            InfiniteTransition pulseTransition = InfiniteTransitionKt.rememberInfiniteTransition("pulse", $composer, 6, 0);
            InfiniteRepeatableSpec spec$iv = AnimationSpecKt.e(AnimationSpecKt.tween$default(1800, 0, null, 6, null), RepeatMode.Reverse, 0L, 4, null);
            int transitionStable = InfiniteTransition.$stable;
            int specStable = InfiniteRepeatableSpec.$stable;
            State pulse$delegate = InfiniteTransitionKt.animateFloat(pulseTransition, 0.93F, 1.03F, spec$iv, "icon_pulse", $composer, transitionStable | 0x61b0 | specStable << 9, 0);
            // The rings get their own transition and a 2200 ms tween with fast-out-slow-in easing,
            // separate from the pulse timing.
            InfiniteTransition rippleTransition = InfiniteTransitionKt.rememberInfiniteTransition("ripples", $composer, 6, 0);
            TweenSpec spec$iv2 = AnimationSpecKt.tween$default(2200, 0, EasingKt.getFastOutSlowInEasing(), 2, null);
            // Four rings share one tween, staggered by their start offsets
            State rp1$delegate = InfiniteTransitionKt.animateFloat(rippleTransition, 0.0F, 1.0F, AnimationSpecKt.e(spec$iv2, null, StartOffset.c(0, 0, 2, null), 2, null), "rp1", $composer,
                    transitionStable | 0x61b0 | specStable << 9, 0);
            State rp2$delegate = InfiniteTransitionKt.animateFloat(rippleTransition, 0.0F, 1.0F, AnimationSpecKt.e(spec$iv2, null, StartOffset.c(550, 0, 2, null), 2, null), "rp2", $composer,
                    transitionStable | 0x61b0 | specStable << 9, 0);
            State rp3$delegate = InfiniteTransitionKt.animateFloat(rippleTransition, 0.0F, 1.0F, AnimationSpecKt.e(spec$iv2, null, StartOffset.c(1500, 0, 2, null), 2, null), "rp3", $composer,
                    transitionStable | 0x61b0 | specStable << 9, 0);
            InfiniteRepeatableSpec rp4Spec = AnimationSpecKt.e(spec$iv2, null, StartOffset.c(1950, 0, 2, null), 2, null);
            State rp4$delegate = InfiniteTransitionKt.animateFloat(rippleTransition, 0.0F, 1.0F, rp4Spec, "rp4", $composer, transitionStable | 0x61b0 | specStable << 9, 0);
            Modifier.Companion modifier$Companion = Modifier.Companion;
            // The outer box fills the screen and paints the gradient from pulseColorStart to
            // pulseColorEnd behind everything else.
            Modifier modifier$iv2 = BackgroundKt.background$default(SizeKt.fillMaxSize$default(modifier$Companion, 0.0F, 1, null),
                    Brush.Companion.f(Brush.Companion, CollectionsKt.listOf(new Color[]{Color.g(pulseColorStart), Color.g(pulseColorEnd)}), 0.0F, 0.0F, 0, 14, null), null,
                    0.0F, 6, null);
            Alignment.Companion companion = Alignment.Companion;

            // Outer background box
            MeasurePolicy measurePolicy$iv = BoxKt.maybeCachedBoxMeasurePolicy(companion.getCenter(), false);
            int compositeKeyHash$iv = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode($composer, 0));
            CompositionLocalMap localMap$iv = $composer.getCurrentCompositionLocalMap();
            Modifier materialized$iv = ComposedModifierKt.materializeModifier($composer, modifier$iv2);
            ComposeUiNode.Companion companion2 = ComposeUiNode.Companion;
            Function0 factory$iv = companion2.getConstructor();
            // invalidApplier is called when the composer has no applier, because nodes cannot be
            // created or updated without one.
            if (!Objects.nonNull($composer.getApplier())) {
                ComposablesKt.invalidApplier();
            }
            $composer.startReusableNode();
            if ($composer.getInserting()) {
                $composer.createNode(factory$iv);
            } else {
                $composer.useNode();
            }
            Composer $this$set = Updater.b($composer);
            Updater.f($this$set, measurePolicy$iv, companion2.getSetMeasurePolicy());
            Updater.f($this$set, localMap$iv, companion2.getSetResolvedCompositionLocals());
            Updater.c($this$set, compositeKeyHash$iv, companion2.getSetCompositeKeyHash());
            Updater.d($this$set, companion2.getApplyOnDeactivatedNodeAssertion());
            Updater.f($this$set, materialized$iv, companion2.getSetModifier());
            BoxScopeInstance boxScope = BoxScopeInstance.INSTANCE;

            // Column holding the icon area and the titles
            Alignment.Horizontal horizontalAlignment = companion.getCenterHorizontally();
            // The column centers its children vertically, through the center arrangement, and
            // horizontally, through the alignment.
            MeasurePolicy columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getCenter(), horizontalAlignment, $composer, 48);
            int columnKeyHash = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode($composer, 0));
            CompositionLocalMap columnLocalMap = $composer.getCurrentCompositionLocalMap();
            Modifier columnModifier = ComposedModifierKt.materializeModifier($composer, modifier$Companion);
            Function0 columnFactory = companion2.getConstructor();
            if (!Objects.nonNull($composer.getApplier())) {
                ComposablesKt.invalidApplier();
            }
            $composer.startReusableNode();
            if ($composer.getInserting()) {
                $composer.createNode(columnFactory);
            } else {
                $composer.useNode();
            }
            Composer columnUpdater = Updater.b($composer);
            Updater.f(columnUpdater, columnMeasurePolicy, companion2.getSetMeasurePolicy());
            Updater.f(columnUpdater, columnLocalMap, companion2.getSetResolvedCompositionLocals());
            Updater.c(columnUpdater, columnKeyHash, companion2.getSetCompositeKeyHash());
            Updater.d(columnUpdater, companion2.getApplyOnDeactivatedNodeAssertion());
            Updater.f(columnUpdater, columnModifier, companion2.getSetModifier());
            ColumnScopeInstance columnScope = ColumnScopeInstance.INSTANCE;

            // Box with the ripple canvas and the pulsing icon
            Alignment iconAlignment = companion.getCenter();
            Modifier iconBoxModifier = SizeKt.f(modifier$Companion, Dp.i(280));
            MeasurePolicy iconBoxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(iconAlignment, false);
            int iconBoxKeyHash = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode($composer, 0));
            CompositionLocalMap iconBoxLocalMap = $composer.getCurrentCompositionLocalMap();
            Modifier iconBoxMaterialized = ComposedModifierKt.materializeModifier($composer, iconBoxModifier);
            Function0 iconBoxFactory = companion2.getConstructor();
            if (!Objects.nonNull($composer.getApplier())) {
                ComposablesKt.invalidApplier();
            }
            $composer.startReusableNode();
            if ($composer.getInserting()) {
                $composer.createNode(iconBoxFactory);
            } else {
                $composer.useNode();
            }
            Composer iconBoxUpdater = Updater.b($composer);
            Updater.f(iconBoxUpdater, iconBoxMeasurePolicy, companion2.getSetMeasurePolicy());
            Updater.f(iconBoxUpdater, iconBoxLocalMap, companion2.getSetResolvedCompositionLocals());
            Updater.c(iconBoxUpdater, iconBoxKeyHash, companion2.getSetCompositeKeyHash());
            Updater.d(iconBoxUpdater, companion2.getApplyOnDeactivatedNodeAssertion());
            Updater.f(iconBoxUpdater, iconBoxMaterialized, companion2.getSetModifier());
            // rippleRadiusMin is computed from density for 85 during composition, and it is the
            // radius every ring has at progress 0. The draw lambda only reads it.
            float rippleRadiusMin = density.U0(Dp.i(85));
            Modifier canvasModifier = SizeKt.fillMaxSize$default(modifier$Companion, 0.0F, 1, null);
            // The | operator is used instead of || so all six changed() calls run every time. Each
            // call consumes a slot, and short-circuiting would shift the slots read after it. Any
            // change rebuilds the draw lambda; otherwise the remembered lambda is reused.
            boolean invalid = $composer.changed(rp1$delegate) | $composer.changed(rp2$delegate) | $composer.changed(rp3$delegate) | $composer.changed(rp4$delegate)
                    | $composer.changed(rippleRadiusMin) | $composer.changed(density);
            Object onDraw = $composer.rememberedValue();
            if (invalid || onDraw == composerCompanion.getEmpty()) {
                // The lambda captures the State objects, not their values. Ring progress is
                // therefore read on each draw pass, so the ripple animation can redraw the canvas
                // without rebuilding the lambda.
                Function1 drawBlock = drawScope -> drawRipples(rp1$delegate, rp2$delegate, rp3$delegate, rp4$delegate, rippleRadiusMin, density, (DrawScope) drawScope);
                $composer.updateRememberedValue(drawBlock);
                onDraw = drawBlock;
            }
            CanvasKt.Canvas(canvasModifier, (Function1) onDraw, $composer, 6);
            ContentScale contentScale$iv = ContentScale.Companion.getCrop();
            // The icon is scaled by the current pulse value, then clipped to a circle and cropped
            // to fill. Reading the pulse state here, during composition, ties this group to every
            // pulse frame.
            ImageKt.Image(iconPainter, null, ClipKt.clip(ScaleKt.scale(SizeKt.f(modifier$Companion, Dp.i(170)), getReadIconScale(pulse$delegate)), RoundedCornerShapeKt.getCircleShape()), null,
                    contentScale$iv, 0.0F, null, $composer, BitmapPainter.$stable | 0x6030, 104);
            // Closes the icon box. The two endNode calls after the texts close the column and then
            // the outer box, matching the three startReusableNode calls in reverse order.
            $composer.endNode();
            SpacerKt.Spacer(SizeKt.e(modifier$Companion, Dp.i(28)), $composer, 6);
            TextKt.j("Philips TV Remote", null, Color.Companion.f(), null, TextUnitKt.getSp(22), null, FontWeight.Companion.getBold(), null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, $composer, 1597830, 0, 262058);
            SpacerKt.Spacer(SizeKt.e(modifier$Companion, Dp.i(30)), $composer, 6);
            TextKt.j("ANDROID   \u2022   TITAN    \u2022    ROKU", null, ColorKt.Color(4278238420L), null, TextUnitKt.getSp(13), null,
                    null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 24966, 0, 262122);
            $composer.endNode();
            $composer.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        // endRestartGroup returns null when nothing read in the body can invalidate it. Otherwise
        // the scope gets a lambda that re-enters this function with the captured $changed.
        ScopeUpdateScope endRestartGroup = $composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((scopeComposer, force) -> restartSplashScreen($changed, (Composer) scopeComposer, (Integer) force));
        }
    }

    /**
     * Unboxes the Float held by a State. The four getReadRipple methods below do the same for each
     * ring's state.
     */
    private static final float getReadIconScale(State $this$readIconScale) {
        return ((Number) $this$readIconScale.getValue()).floatValue();
    }

    private static final float getReadRipple1(State $this$readRipple1) {
        return ((Number) $this$readRipple1.getValue()).floatValue();
    }

    private static final float getReadRipple2(State $this$readRipple2) {
        return ((Number) $this$readRipple2.getValue()).floatValue();
    }

    private static final float getReadRipple3(State $this$readRipple3) {
        return ((Number) $this$readRipple3.getValue()).floatValue();
    }

    private static final float getReadRipple4(State $this$readRipple4) {
        return ((Number) $this$readRipple4.getValue()).floatValue();
    }

    /**
     * Takes the four progress values in order rp1 to rp4. For each value it computes a radius, a
     * fading value and a color, then passes two variants of them to q0.f_2.d, with stroke widths
     * that density gives for 10 and for 2.
     */
    private static final Unit drawRipples(State $rp1$delegate, State $rp2$delegate, State $rp3$delegate, State $rp4$delegate, float $rippleRadiusMin, Density $density,
            DrawScope $this$Canvas) {
        Intrinsics.checkNotNullParameter($this$Canvas, "$this$Canvas");
        // c() packs two floats into one long. cx is built from the upper 32 bits and cy from the
        // lower 32 bits, each halved; for example, 560 and 600 give cx 280 and cy 300.
        float cx = Float.intBitsToFloat((int) ($this$Canvas.c() >> 32)) / 2.0F;
        float cy = Float.intBitsToFloat((int) ($this$Canvas.c() & 0xffffffffL)) / 2.0F;
        // maxR is half of what Size.h gives for the same packed value. Ring radii run from
        // rippleRadiusMin at p 0 up to maxR at p 1.
        float maxR = Size.h($this$Canvas.c()) / 2.0F;
        Iterator iterator = CollectionsKt.listOf(new Float[]{getReadRipple1($rp1$delegate), getReadRipple2($rp2$delegate), getReadRipple3($rp3$delegate), getReadRipple4($rp4$delegate)}).iterator();
        while (iterator.hasNext()) {
            float p = ((Number) iterator.next()).floatValue();
            // The radius is linear in p. With rippleRadiusMin 100, maxR 280 and p 0.25, r = 100 +
            // 180 × 0.25 = 145. If maxR is smaller than rippleRadiusMin, the rings shrink as p
            // grows.
            float r = $rippleRadiusMin + (maxR - $rippleRadiusMin) * p;
            // The value falls linearly as progress grows: p 0 gives 0.8, p 0.25 gives 0.6 and p 1
            // gives 0, so each ring reaches zero just as it reaches maxR.
            float alpha = (1.0F - p) * 0.8F;
            long ringColor = ColorKt.h(rippleColor, glowColor, p);
            // Wide faint glow ring behind the thin ring
            long glowRingColor = Color.k(ringColor, alpha * 0.2F, 0.0F, 0.0F, 0.0F, 14, null);
            // The glow variant uses r plus the density value for 7 as its radius, a stroke from 10
            // instead of 2, and a fifth of alpha, which is 0.12 at p 0.25.
            float glowRadius = r + $density.U0(Dp.i(7));
            // cx is packed back into the upper 32 bits and cy into the lower 32 bits, the same
            // layout c() was read with. Masking cy keeps its high bits from spilling into cx.
            long center = Offset.e((long) Float.floatToRawIntBits(cx) << 32 | Float.floatToRawIntBits(cy) & 0xffffffffL);
            float glowWidth = $density.U0(Dp.i(10));
            q0.f_2.d($this$Canvas, glowRingColor, glowRadius, center, 0.0F, new Stroke(glowWidth, 0.0F, 0, 0, null, 30, null), null, 0, 104, null);
            long thinRingColor = Color.k(ringColor, alpha, 0.0F, 0.0F, 0.0F, 14, null);
            long thinCenter = Offset.e((long) Float.floatToRawIntBits(cx) << 32 | Float.floatToRawIntBits(cy) & 0xffffffffL);
            float thinWidth = $density.U0(Dp.i(2));
            q0.f_2.d($this$Canvas, thinRingColor, r, thinCenter, 0.0F, new Stroke(thinWidth, 0.0F, 0, 0, null, 30, null), null, 0, 104, null);
        }
        return Unit.INSTANCE;
    }

    /**
     * ORs 1 into the captured $changed and adjusts it with updateChangedFlags, then calls
     * drawSplashScreen again with the composer the restart scope supplies.
     */
    private static final Unit restartSplashScreen(int $changed, Composer $composer, int $force) {
        drawSplashScreen($composer, RecomposeScopeImplKt.updateChangedFlags($changed | 1));
        return Unit.INSTANCE;
    }

    /**
     * Public entry used by ComposableSingletons. It passes its flags straight through to
     * drawSplashScreen.
     */
    public static final void showSplashScreen(Composer $composer, int $changed) {
        drawSplashScreen($composer, $changed);
    }
}
