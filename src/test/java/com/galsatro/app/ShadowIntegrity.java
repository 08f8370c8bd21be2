package com.galsatro.app;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only shadow (src/test/resources/com/galsatro/app and unnamed/robolectric.properties name it):
 * Robolectric runs no signed APK and loads no libhelper from the app's native library folder, so
 * Application.verifyIntegrity refuses there and the app exits. Tests begin behind that check with this
 * shadow; main code, stubs/ and settings keep it in force, and README's start (package start) runs
 * without it.
 */
@Implements(className = "com.galsatro.app.Application")
public class ShadowIntegrity extends org.robolectric.shadows.ShadowApplication {
    @Implementation
    protected boolean verifyIntegrity() {
        return true;
    }
}
