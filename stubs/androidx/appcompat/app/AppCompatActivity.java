// Stand-in for AndroidX AppCompat's AppCompatActivity: a FragmentActivity (no action bar or theme delegate).
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
