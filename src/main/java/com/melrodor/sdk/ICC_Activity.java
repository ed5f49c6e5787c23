package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * An activity whose content is _stage. Started by the SDK itself (getIsInternal), it is the HTML
 * activity: it shows the SDK's page while it lives and hands the logins their activity results.
 */
public class ICC_Activity extends Activity {
    public static final String EXTRA_INTERNAL = "com.melrodor.sdk.INTERNAL";

    protected FrameLayout _stage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _stage = new FrameLayout(this);
        setContentView(_stage);

        // Only an instance started with EXTRA_INTERNAL true takes the SDK's page; any other keeps
        // an empty stage.
        if (getIsInternal()) {
            ICC_SDK_T.getInstance().attachHtmlActivity(this);
        }
    }

    /**
     * True when the SDK started this activity to show its page.
     */
    public boolean getIsInternal() {
        return getIntent().getBooleanExtra(EXTRA_INTERNAL, false);
    }

    @Override
    protected void onDestroy() {
        // After destroy() getInstance() logs an error and returns null, so the check comes before
        // detaching.
        if (getIsInternal() && ICC_SDK_T.getInstance() != null) {
            ICC_SDK_T.getInstance().detachHtmlActivity(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both logins get every result, whatever its request code.
        if (ICC_GoogleLogin.getInstance() != null) {
            ICC_GoogleLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (ICC_FaceBookLogin.getInstance() != null) {
            ICC_FaceBookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
