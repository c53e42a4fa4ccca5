/*
 * Capacitor activity for the app; the three custom plugins are registered before super.onCreate so
 * the bridge it creates includes them.
 */
package com.lantezo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkUpdater.class);
        registerPlugin(FileViewer.class);
        registerPlugin(LiveLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
