/*
 * Capacitor host activity. SocialAuthPlugin is registered before super.onCreate, which builds the
 * bridge that loads the plugin.
 */
package com.valvimex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SocialAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
