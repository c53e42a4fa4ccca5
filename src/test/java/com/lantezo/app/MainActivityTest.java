/*
 * Checks that launching MainActivity installs the bridge's JavaScript interface on the web view
 * and registers all three app plugins under their names.
 */
package com.lantezo.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.MessageHandler;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void startBuildsTheBridgeWithThePlugins() {
        assertTrue(shadowOf(webView).getJavascriptInterface("androidBridge") instanceof MessageHandler);
        for (String plugin : new String[] {"ApkUpdater", "FileViewer", "LiveLocation"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }
}
