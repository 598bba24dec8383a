// Stand-in for AndroidX AppCompat's AppCompatActivity under the obfuscated name the first commit extends.
package androidx.appcompat.app;

public class c_2 extends AppCompatActivity {
}
