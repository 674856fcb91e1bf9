package com.dortatix.sketchonpdfs;

import android.widget.TextView;

import com.dortatix.sketchinglibrary.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawing library's example, not a test (its name matches none of surefire's patterns): runs
 * ExampleActivity under Robolectric, prints what the screen shows and saves a screenshot.
 *   mvn -q test -Dtest=ExampleLauncher [-Dexample.screenshot=target/example.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        // setup() brings the example to resumed, so its decor view is laid out for the screenshot.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().visible().get();
        TestDocs.waitFor(() -> true);
        TextView zoom = activity.findViewById(com.dortatix.sketchinglibrary.R.id.exampleZoom);
        System.out.println("[ExampleLauncher] zoom label '" + zoom.getText() + "'");
        // Same dump and screenshot as AppLauncher; the path defaults when -Dexample.screenshot is
        // absent.
        AppLauncher.show(activity.getWindow().getDecorView(), System.getProperty("example.screenshot", "target/screenshots/ExampleActivity.png"));
    }
}
