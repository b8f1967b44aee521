/*
 * Forwards an incoming shared URI to the app's launcher activity and closes itself, granting the
 * launched activity read access to that URI.
 */
package com.xm.backcarmonitor.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

public class ShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only schedules closing, so the rest of onCreate still runs.
        finish();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (getIntent().getData() != null) {
            intent.setData(getIntent().getData());
            intent.setClipData(ClipData.newRawUri("", getIntent().getData()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(intent);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

}
