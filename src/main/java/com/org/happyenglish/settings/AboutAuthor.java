package com.org.happyenglish.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.org.happyenglish.R;
import com.umeng.analytics.MobclickAgent;

public class AboutAuthor extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_author);

        findViewById(R.id.author_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutAuthor.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
