/*
 * Shows guide_activity and waits for a tap on guide_pic, which finishes with RESULT_OK and status
 * "guide". The back key finishes with the default RESULT_CANCELED and no intent, which NetcallTest
 * shows netcall loads nothing for.
 */
package com.talvoria.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talvoria.i8.R;

/**
 * The guide shown on the first launch of a version. A tap on the picture returns to netcall.
 */
public class GuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);
        findViewById(R.id.guide_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("status", "guide"));
                finish();
            }
        });
    }
}
