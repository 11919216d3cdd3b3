/*
 * Settings screen that publishes itself in a static Instance while alive, so other code can reach
 * its blurred image view. Instance is null before onCreate and after onDestroy.
 */
package com.priribex.musicplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

public class SettingActivity extends Activity {
    public static SettingActivity Instance = null;
    public ImageView imageView_BluredImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        setContentView(R.layout.activity_setting);
        imageView_BluredImage = findViewById(R.id.imageView_BluredImage);
    }

    @Override
    protected void onDestroy() {
        Instance = null;
        super.onDestroy();
    }
}
