/*
 * A screen without a title bar whose layout comes from the overridable layout() and whose
 * about_back control finishes it; AboutAuthor overrides only that method.
 */
package com.org.happyenglish.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.org.happyenglish.R;
import com.umeng.analytics.MobclickAgent;

public class AboutFuction extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout());

        // Any layout returned must contain about_back, or this lookup yields null and onCreate
        // fails.
        findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFuction.this.finish();
            }
        });
    }

    /** The screen's layout: a back control, about_back, that finishes it. */
    protected int layout() {
        return R.layout.about_function;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are reported in pairs to the analytics agent.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
