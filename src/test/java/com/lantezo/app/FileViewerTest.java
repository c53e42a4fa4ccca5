/*
 * Checks that FileViewer opens decoded base64 data with the given MIME type and rejects a call
 * without data.
 */
package com.lantezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class FileViewerTest extends BridgeTest {
    @Test
    public void openHandsTheFileToAViewer() throws Exception {
        byte[] bytes = "%PDF-1.4 fatura".getBytes();
        JSONObject answer = call("FileViewer", "open", new JSONObject()
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("fileName", "fatura.pdf").put("mimeType", "application/pdf"));
        assertTrue(answer.getBoolean("success"));
        assertViewerStarted("application/pdf", bytes);

        // With no options at all, the missing-data check rejects before any file name is used.
        answer = call("FileViewer", "open", new JSONObject());
        assertEquals("Dosya verisi yok", answer.getJSONObject("error").getString("message"));
    }
}
