// Stand-in for Jetpack Compose (plain renderer): content scales, as ImageView scale types.
package androidx.compose.ui.layout

import android.widget.ImageView

class ContentScale internal constructor(internal val scaleType: ImageView.ScaleType) {
    companion object {
        val Crop = ContentScale(ImageView.ScaleType.CENTER_CROP)
    }
}
