// Stand-in for Jetpack Compose (plain renderer): Text, a TextView.
package androidx.compose.material3

import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.emitView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * Text with Material's full parameter list; only text, modifier, color, fontSize and fontWeight are shown.
 * Mask bits in [defaults]: 2 modifier, 4 color, 16 fontSize, 64 fontWeight keep the TextView's own.
 */
@JvmName("j")
fun Text(
    text: String,
    modifier: Modifier?,
    color: Color,
    autoSize: Any?,
    fontSize: TextUnit,
    fontStyle: Any?,
    fontWeight: FontWeight?,
    fontFamily: Any?,
    letterSpacing: TextUnit,
    textDecoration: Any?,
    textAlign: Any?,
    lineHeight: TextUnit,
    overflow: Int,
    softWrap: Boolean,
    maxLines: Int,
    minLines: Int,
    onTextLayout: ((Any) -> Unit)?,
    style: Any?,
    composer: Composer,
    changed: Int,
    changed1: Int,
    defaults: Int,
) {
    composer.emitView(if (defaults and 2 != 0) Modifier else modifier!!, ::TextView) {
        it.text = text
        if (defaults and 4 == 0) it.setTextColor(color.argb)
        if (defaults and 16 == 0) it.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.value)
        if (defaults and 64 == 0) it.setTypeface(null, if (fontWeight!!.weight >= 600) Typeface.BOLD else Typeface.NORMAL)
    }
}
