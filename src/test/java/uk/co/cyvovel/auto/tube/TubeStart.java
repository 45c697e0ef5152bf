package uk.co.cyvovel.auto.tube;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the app (README: mvn test -Dtest=TubeStart), prints the texts
 * the Home screen shows and writes target/tube-home.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class TubeStart {
    @Test
    public void start() throws Exception {
        TubeLaunch app = TubeLaunch.start();
        View root = app.activity.get().getWindow().getDecorView();
        // Home's shelves load in the background; wait until the Trending one has landed or failed.
        TubeLaunch.waitFor(() -> TubeLaunch.find(root, "Loading trending videos from YouTube…") == null);
        for (TextView view : TubeLaunch.texts(root)) {
            CharSequence text = view.getText().length() == 0 && view instanceof EditText
                    ? view.getHint() : view.getText();
            // Only what lies on screen, not what a scroll view holds past its edge.
            if (text != null && text.length() > 0 && view.getGlobalVisibleRect(new Rect()))
                System.out.println(text);
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", "tube-home.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
