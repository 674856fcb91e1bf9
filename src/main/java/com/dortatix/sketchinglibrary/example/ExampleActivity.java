package com.dortatix.sketchinglibrary.example;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.dortatix.sketchinglibrary.R;
import com.dortatix.sketchinglibrary.VectorDrawableView;

/**
 * The library's example: the host's part of embedding VectorDrawableView. The layout joins the
 * view to its toolbar, edit panel, layers panel, zoom label and selection holder; the host
 * forwards key presses and the system's night mode.
 */
public class ExampleActivity extends AppCompatActivity {
    private VectorDrawableView sketch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_sketch);
        sketch = findViewById(R.id.exampleSketch);
        // Set before the first changeDarkMode so that call already recolours.
        sketch.setAutoRecolorOnSwitchTheme(true);
        // with a callback set the view also switches the panels' icons
        sketch.setChangeDarkModeCallback(darkMode -> { });
        // Applies the current mode once at start. Later switches arrive through
        // onConfigurationChanged.
        sketch.changeDarkMode(isNight(getResources().getConfiguration()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        sketch.resume();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the view is paused before the activity's own pause.
        sketch.pause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only called here when the activity handles uiMode changes itself; otherwise it is
        // recreated and onCreate applies the mode.
        sketch.changeDarkMode(isNight(newConfig));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the view does not map fall through to the default handling.
        return sketch.processKeymapping(event) || super.onKeyDown(keyCode, event);
    }

    private static boolean isNight(Configuration config) {
        // Only UI_MODE_NIGHT_YES counts; an undefined mode is treated as light.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
