// Stand-in for Jetpack Compose (plain renderer): ImageBitmap, an Android Bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap

class ImageBitmap internal constructor(internal val bitmap: Bitmap)

fun Bitmap.asImageBitmap(): ImageBitmap = ImageBitmap(this)
