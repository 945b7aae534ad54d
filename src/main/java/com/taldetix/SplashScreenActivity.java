package com.taldetix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Blank launch screen that immediately hands off to MainActivity.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // رنگ پس‌زمینه
        int backgroundColor = Color.parseColor("#F8F8F8");

        // نوار وضعیت شفاف و نوار ناوبری هم‌رنگ پس‌زمینه
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(backgroundColor);

        // ساخت لایه Splash بدون لوگو و متن
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        layout.setBackgroundColor(backgroundColor);

        // نمایش این Layout
        setContentView(layout);

        // عبور به اکتیویتی اصلی (MainActivity)
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);

        // انتقال action، data و extras از Intent ورودی
        Intent launchIntent = getIntent();
        // Forward the launching intent's action, data and extras so links and shortcuts opened
        // through this screen still reach MainActivity with their payload.
        if (launchIntent != null) {
            if (launchIntent.getAction() != null) {
                intent.setAction(launchIntent.getAction());
            }
            if (launchIntent.getData() != null) {
                intent.setData(launchIntent.getData());
            }
            if (launchIntent.getExtras() != null) {
                intent.putExtras(launchIntent.getExtras());
            }
        }

        startActivity(intent);
        // Finishing here keeps the splash off the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }
}
