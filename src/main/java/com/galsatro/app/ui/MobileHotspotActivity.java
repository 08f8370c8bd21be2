package com.galsatro.app.ui;

import androidx.fragment.app.Fragment;

/** Shows MobileHotspotFragment on its own, outside the hotspot tab. */
public class MobileHotspotActivity extends ConnectHotspotActivity {

    @Override
    protected Fragment createPage() {
        return new MobileHotspotFragment();
    }
}
