// Stand-in for AndroidX Core's Insets under the renamed insets.EdgeInsets.
package insets;

import graphics.Insets;

public class EdgeInsets extends Insets {
    public EdgeInsets(Insets insets) {
        super(insets.left, insets.top, insets.right, insets.bottom);
    }
}
