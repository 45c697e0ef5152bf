/*
 * Checks ArtProvider's album-art URIs through the app's content resolver. With the MediaStore
 * provider answering, the 1200-pixel blue cover comes back decoded at 512 pixels wide with its
 * colour kept. A caller with another uid is refused with SecurityException. The calling uid is
 * reset after each test so a changed uid never carries over.
 */
package uk.co.cyvovel.auto.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void ownCaller() {
        ShadowBinder.reset();
    }

    @Test
    public void servesAlbumArtFromMediaStoreScaledToJpeg() throws Exception {
        // Registers PhoneMusic under the "media" authority, so MediaStore URIs, including album
        // art for album 3, reach it.
        Robolectric.setupContentProvider(CarLibraryTest.PhoneMusic.class, "media");
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(ArtProvider.albumArt(app, 3), "r");
        try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(512, served.getWidth());
            int pixel = served.getPixel(256, 256);
            // PhoneMusic paints 0xFF3366CC, whose low byte is the blue channel 0xCC; the delta of
            // 8 allows for compression error in the served image.
            assertEquals(0xCC, pixel & 0xFF, 8);
        }
    }

    @Test
    public void refusesAnUntrustedCaller() {
        // Any uid other than the app's own; one above it is enough.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertThrows(SecurityException.class,
                () -> app.getContentResolver().openFileDescriptor(ArtProvider.albumArt(app, 7), "r"));
    }
}
