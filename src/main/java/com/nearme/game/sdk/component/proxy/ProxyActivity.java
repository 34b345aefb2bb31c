/*
 * Builds the Fragment class named by the LAUNCH_COMPONENT extra through its no-argument
 * constructor and adds it over the activity's content view, giving it every extra of the intent,
 * such as key_messager and key_seq.
 */
package com.nearme.game.sdk.component.proxy;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.nearme.plugin.framework.LogUtils;

/**
 * Hosts the plugin page named by the LAUNCH_COMPONENT extra, with the intent's extras as its arguments.
 */
public class ProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String component = getIntent().getStringExtra("LAUNCH_COMPONENT");
        try {
            Fragment page = (Fragment) Class.forName(component).getDeclaredConstructor().newInstance();
            page.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        } catch (ReflectiveOperationException e) {
            LogUtils.log("ProxyActivity", "can't load " + component + ": " + e);
            // A class that can't be found or built is logged and the activity closes rather than
            // staying empty.
            finish();
        }
    }
}
