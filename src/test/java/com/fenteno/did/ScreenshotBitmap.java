package com.fenteno.did;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;

/**
 * Robolectric answers an accessibility service's takeScreenshot with a hardware buffer that the
 * host cannot wrap (wrapHardwareBuffer gives null or throws there), where a device gives the screen.
 * Here the buffer becomes a bitmap of its size, so the service's own path runs on to its PNG.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ScreenshotBitmap extends ShadowNativeBitmap {
    @Implementation
    protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
        return Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
