/*
 * Checks SafeAreaBounds.getSafeBounds by writing window bounds straight into the activity's
 * configuration and comparing the result with the display's real size. setUp reaches the hidden
 * windowConfiguration by reflection, and setBounds calls its Rect setters by name. Each test takes
 * the navigation bar height from LegacyBoundsHelper off the app bounds.
 */
package app.display;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaBoundsTest {
    private Activity activity;
    private Object windowConfiguration;
    private Point real;
    private int navigationBar;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration configuration = activity.getResources().getConfiguration();
        // windowConfiguration is hidden from the public SDK, so it is read by reflection; the test
        // holds the very object the configuration keeps and changes it in place.
        Field field = Configuration.class.getDeclaredField("windowConfiguration");
        field.setAccessible(true);
        windowConfiguration = field.get(configuration);
        real = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        navigationBar = LegacyBoundsHelper.INSTANCE.navigationBarHeight(activity);
    }

    private void setBounds(String setter, Rect rect) throws Exception {
        windowConfiguration.getClass().getMethod(setter, Rect.class).invoke(windowConfiguration, rect);
    }

    @Test
    public void windowedBoundsGetTheNavigationBarBack() throws Exception {
        setBounds("setAppBounds", new Rect(0, 0, real.x, real.y - navigationBar));
        // App bounds cut short by exactly the navigation bar give back the full real size.
        assertEquals(new Rect(0, 0, real.x, real.y), SafeAreaBounds.INSTANCE.getSafeBounds(activity));
    }

    @Test
    public void fullScreenTakesTheWindowBoundsAsTheyAre() throws Exception {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBounds("setAppBounds", new Rect(0, 0, real.x, real.y - navigationBar));
        setBounds("setBounds", new Rect(0, 10, real.x, real.y - 10));
        // With FLAG_FULLSCREEN the window bounds win over the app bounds, 10 px insets included.
        assertEquals(new Rect(0, 10, real.x, real.y - 10), SafeAreaBounds.INSTANCE.getSafeBounds(activity));
    }
}
