package jp.galdalor.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPluginsAndServesThePage() throws Exception {
        Bridge bridge = Start.launch().getBridge();
        assertNotNull(bridge.getPlugin("RPlacesCamera"));
        assertNotNull(bridge.getPlugin("RPlacesMedia"));
        assertEquals("http://localhost", bridge.getLocalUrl());

        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class },
            (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse("http://localhost/");
                case "getMethod" -> "GET";
                case "getRequestHeaders" -> Map.of();
                // Every other interface method, such as isForMainFrame, answers false, which only
                // fits the interface's boolean methods.
                default -> false;
            });
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(request);
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>My Places</title>"));
        // The bridge's own script is put into the page it serves.
        assertTrue(html.contains("window.Capacitor"));
    }
}
