/*
 * Shows a Google Mobile Ads native ad inside Compose, and draws an animated placeholder card with
 * the same rounded shape and background color. LargeNativeAdView hosts an AndroidView: its factory
 * inflates the XML layout into a NativeAdView and binds it, and its update block binds it again.
 * Binding fills the headline, body, call-to-action and media subviews, hides the optional ones
 * when empty, and registers each with the NativeAdView before the ad is attached. The placeholder
 * runs two animations from one infinite transition: a restarting sweep fraction passed to
 * drawShimmerSweep, and a reversing alpha applied to the card background.
 */
package app.ads

import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.R
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * CardColor is the background of both the ad card and the placeholder; OutlineColor is used at 10%
 * alpha for the ad border and at 18% for the placeholder's bottom line.
 */
private val CardColor = Color(0xFF1C1D21)
private val AccentColor = Color(0xFFFFC107)
private val OutlineColor = Color(0xFF7B4FD4)

/**
 * Renders a [NativeAd] inside a rounded card using the Compose [AndroidView] interop.
 *
 * The inner views ([MediaView], [TextView], [Button]) are positioned by the
 * inflated XML layout; Compose only lays out the wrapping [AndroidView].
 */
@Composable
fun LargeNativeAdView(
    ad: NativeAd,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before background so the fill takes the rounded corners; the border is drawn
    // with the same 16.dp shape so it follows that outline.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CardColor)
            .border(
                1.dp,
                OutlineColor.copy(alpha = 0.10f),
                RoundedCornerShape(16.dp)
            )
    ) {
        // The factory inflates once per view instance with no parent, so Compose sizes the view;
        // update binds the existing view again when this composable runs with a different ad,
        // without inflating a new layout.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { context ->
                val nativeAdView = LayoutInflater.from(context)
                    .inflate(R.layout.native_ad_view, null, false) as NativeAdView

                nativeAdView.bind(ad)

                nativeAdView
            },
            update = { nativeAdView ->
                nativeAdView.bind(ad)
            },
        )
    }
}

/** Internal helper that populates the NativeAdView fields from an [NativeAd]. */
private fun NativeAdView.bind(ad: NativeAd) {
    // Each asset view is found, filled, then assigned to its NativeAdView property so the ad SDK
    // knows which view plays which role.
    val adHeadline = findViewById<TextView>(R.id.ad_headline)
    // The headline is never hidden, unlike the body, call-to-action and media below.
    adHeadline.text = ad.headline
    headlineView = adHeadline

    val adBody = findViewById<TextView>(R.id.ad_body)
    adBody.text = ad.body
    // GONE removes the body from layout entirely, so a null, empty or whitespace-only body such as
    // "  " leaves no blank gap.
    adBody.visibility = if (ad.body.isNullOrBlank()) TextView.GONE else TextView.VISIBLE
    bodyView = adBody

    val adCallToAction = findViewById<Button>(R.id.ad_call_to_action)
    adCallToAction.text = ad.callToAction
    // The button follows the same rule as the body: a blank call-to-action hides it.
    adCallToAction.visibility = if (ad.callToAction.isNullOrBlank()) Button.GONE else Button.VISIBLE
    callToActionView = adCallToAction

    val adMedia = findViewById<MediaView>(R.id.ad_media)
    adMedia.mediaContent = ad.mediaContent
    // The media view is collapsed when the ad has no media content, so the card shrinks to the
    // text rows.
    adMedia.visibility = if (ad.mediaContent != null) MediaView.VISIBLE else MediaView.GONE
    mediaView = adMedia

    // setNativeAd comes last, after every asset view has been assigned above.
    setNativeAd(ad)
}

/**
 * A pulsing + shimmering placeholder shaped like a native ad card.
 *
 * The shimmer sweep restarts endlessly while the pulse moves the card's
 * background alpha back and forth between 0.88 and 1.
 */
@Composable
fun NativeAdShimmer(
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Both animations run on this one transition but keep independent cycles of 1400 ms and 900
    // ms.
    val transition = rememberInfiniteTransition(label = "ad_shimmer")

    // Restart jumps from 1 straight back to 0, so the band always moves left to right and never
    // sweeps back.
    val shimmerSweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep",
    )

    // Reverse goes 0.88 to 1 and back, so one full pulse takes 1800 ms.
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.88f,
        targetValue = 1.00f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )

    // Placeholder card whose background alpha follows the pulse.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(16.dp))
            .background(CardColor.copy(alpha = pulseAlpha))
    ) {
            // Shimmer rail sweeps from left to right
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
            ) { drawShimmerSweep(shimmerSweep) }

            // Thin accent line along the bottom edge
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        OutlineColor.copy(alpha = 0.18f)
                    )
                    .align(Alignment.BottomCenter)
            )
    }
}

/** Draws a diagonal shimmer sweep across the receiver [DrawScope]. */
private fun DrawScope.drawShimmerSweep(fraction: Float) {
    // With width 400 the band is 220 wide and travel is 840, so startX goes from -220 at fraction
    // 0, band just left of the card, to 620 at fraction 1, band past the right edge.
    val sweepWidth = size.width * 0.55f
    val travel = size.width + sweepWidth * 2
    val startX = -sweepWidth + travel * fraction

    // The rect fills the whole canvas; outside the start-to-end span the gradient clamps to its
    // transparent end stops, so only the diagonal band is visible.
    drawRect(
        brush = Brush.linearGradient(
            0f to Color.Transparent,
            0.35f to Color.White.copy(alpha = 0.04f),
            0.5f to Color.White.copy(alpha = 0.09f),
            0.65f to Color.White.copy(alpha = 0.04f),
            1f to Color.Transparent,
            start = Offset(startX, 0f),
            end = Offset(startX + sweepWidth, size.height),
        ),
    )
}
