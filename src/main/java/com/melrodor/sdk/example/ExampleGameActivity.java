package com.melrodor.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.melrodor.sdk.ICC_Callback;
import com.melrodor.sdk.ICC_SDK;
import com.melrodor.sdk.util.ICC_Logger;

/**
 * Example game activity, started by the launcher SplashActivity: it creates the SDK and registers.
 */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance(this) must come before any getInstance() without an activity. The callback
        // gets the INIT result.
        ICC_SDK.getInstance(this).register(new ICC_Callback() {
            @Override
            public void result(String content) {
                ICC_Logger.info("register result: " + content);
            }
        });
    }
}
