/*
 * Shows a title-less about screen where two text views act as buttons: one closes the activity,
 * and the other opens a profile link through ACTION_VIEW so the system chooses which app shows it.
 * onResume and onPause report the screen's session to the Umeng analytics agent.
 */
package com.org.happyenglish.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.org.happyenglish.R;
import com.umeng.analytics.MobclickAgent;

public class AboutAllen extends Activity {

    private TextView allenBack;
    private TextView allenWeibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_allen);

        allenBack = (TextView) findViewById(R.id.allen_back);
        allenWeibo = (TextView) findViewById(R.id.allenWeibo);

        allenBack.setOnClickListener(new OnBackListener());
        allenWeibo.setOnClickListener(new OnIntentListener());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This call and the onPause one must stay paired for the session to be counted.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class OnIntentListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse("http://weibo.example/sampleuser");
            Intent intentToWeibo = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentToWeibo);
        }
    }

    private class OnBackListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AboutAllen.this.finish();
        }
    }
}
