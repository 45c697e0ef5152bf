package uk.co.cyvovel.auto.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        Bitmap cover = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/audio/albumart/7"),
                () -> new ByteArrayInputStream(png.toByteArray()));

        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(ArtProvider.albumArt(app, 7), "r");
        try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(512, served.getWidth());
            int pixel = served.getPixel(256, 256);
            assertEquals(0xCC, pixel & 0xFF, 8);
        }
    }

    @Test
    public void refusesAnUntrustedCaller() {
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertThrows(SecurityException.class,
                () -> app.getContentResolver().openFileDescriptor(ArtProvider.albumArt(app, 7), "r"));
    }
}
