/*
 * Renders the native-ad composables inside a ComposeView in a Robolectric activity and inspects
 * the Android views they produce. find() walks the view tree depth-first to reach the NativeAdView
 * hosted by the composition. Its children are then checked by id for binding and visibility. The
 * shimmer test reads the card's size, colour and children straight from their layout params.
 */
package app.ads

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import app.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdViewTest {
    /**
     * ComponentActivity supplies the lifecycle owners a ComposeView needs before it can compose.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Returns the receiver itself when it has the type, otherwise the first match found
     * depth-first among its children, or null.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    @Test
    fun largeNativeAdViewShowsTheHeadlineAndHidesWhatTheAdLacks() {
        val compose = ComposeView(activity)
        activity.setContentView(compose)
        compose.setContent { LargeNativeAdView(NativeAd()) }
        val adView = compose.find(NativeAdView::class.java)!!
        val headline = adView.findViewById<TextView>(R.id.ad_headline)
        assertSame(headline, adView.headlineView)
        assertEquals("Placeholder ad", headline.text.toString())
        // A fresh NativeAd has every asset, so body, call to action and media are all visible.
        for (id in intArrayOf(R.id.ad_body, R.id.ad_call_to_action, R.id.ad_media)) {
            assertEquals(View.VISIBLE, adView.findViewById<View>(id).visibility)
        }

        // A destroyed ad has no assets left: recomposing rebinds the same view.
        val empty = NativeAd().also { it.destroy() }
        compose.setContent { LargeNativeAdView(empty) }
        // Only the headline stays visible; the assets the destroyed ad lacks are set to GONE.
        assertSame(adView, compose.find(NativeAdView::class.java))
        assertEquals(View.VISIBLE, headline.visibility)
        for (id in intArrayOf(R.id.ad_body, R.id.ad_call_to_action, R.id.ad_media)) {
            assertEquals(View.GONE, adView.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun nativeAdShimmerDrawsACardOfTheAskedHeight() {
        val compose = ComposeView(activity)
        compose.setContent { NativeAdShimmer(120.dp) }
        val card = compose.getChildAt(0) as ViewGroup
        val density = activity.resources.displayMetrics.density
        // 120 dp becomes pixels by multiplying by density and truncating: at density 1.0 the card
        // is 120 px, at 2.75 it is 330 px.
        assertEquals((120 * density).toInt(), card.layoutParams.height)
        // The pulse holds its start alpha, 0.88, over the card colour.
        assertEquals(0xE01C1D21.toInt(), (card.background as ColorDrawable).color)
        val sweep = card.getChildAt(0)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, sweep.layoutParams.height)
        // The accent line along the bottom edge.
        val line = card.getChildAt(1).layoutParams as FrameLayout.LayoutParams
        // The accent line is one dp tall, which is the density truncated to whole pixels.
        assertEquals(density.toInt(), line.height)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, line.gravity)
    }
}
