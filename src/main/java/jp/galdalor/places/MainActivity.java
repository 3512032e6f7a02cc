/*
 * Registers the camera and media plugins with the Capacitor bridge before the base onCreate builds
 * it.
 */
package jp.galdalor.places;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RPlacesCameraPlugin.class);
        registerPlugin(RPlacesMediaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
