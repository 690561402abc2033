// Stand-in for AppCompat's activity, which Cordova hands out: the real one needs an Android Gradle build.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
