// Stand-in for Jetpack Compose (plain renderer): Image, an ImageView of the painter's bitmap.
package androidx.compose.foundation

import android.widget.ImageView
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.emitView

/** Mask bits in [defaults]: 4 modifier, 16 contentScale (fit), 32 alpha (1); alignment is the centre, no colour filter. */
fun Image(
    painter: BitmapPainter,
    contentDescription: String?,
    modifier: Modifier?,
    alignment: Alignment?,
    contentScale: ContentScale?,
    alpha: Float,
    colorFilter: Any?,
    composer: Composer,
    changed: Int,
    defaults: Int,
) {
    composer.emitView(if (defaults and 4 != 0) Modifier else modifier!!, ::ImageView) {
        it.setImageBitmap(painter.image.bitmap)
        it.contentDescription = contentDescription
        it.scaleType = if (defaults and 16 != 0) ImageView.ScaleType.FIT_CENTER else contentScale!!.scaleType
        it.alpha = if (defaults and 32 != 0) 1f else alpha
    }
}
