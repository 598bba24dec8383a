// Stand-in for Jetpack Compose (plain renderer): a painter of a whole bitmap.
package androidx.compose.ui.graphics.painter

import androidx.compose.ui.graphics.ImageBitmap

class BitmapPainter(val image: ImageBitmap) {
    /** The default-argument form for Java: the source offset and size (mask bits 2, 4) are the whole bitmap. */
    constructor(image: ImageBitmap, srcOffset: Long, srcSize: Long, mask: Int, unused: Any?) : this(image)

    companion object {
        @JvmField
        val `$stable` = 0
    }
}
