/*
 * Checks that Glide, when first built for the Robolectric application, applies the app's module
 * from the manifest, by reading Glide's private decode format through reflection and expecting
 * PREFER_ARGB_8888.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is RGB_565, so ARGB_8888 shows the module was applied.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so it must be made accessible before invoke, and
        // getDeclaredMethod throws NoSuchMethodException if Glide has no method of that name.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
