/*
 * Opens the app's launcher activity in Robolectric's native graphics mode at a fixed phone screen
 * size, prints the text of every TextView in its window, then draws the whole window into a bitmap
 * saved as a PNG. launcher() builds the Intent by asking the package manager which of the app's
 * activities answer the launcher action and matching the entry's label. If the entry is missing or
 * relabelled, the run stops with an AssertionError before any activity is built.
 */
package uk.co.cyvovel.auto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (README: mvn test -Dtest=MainStart): opens MainActivity from its launcher
 * entry, prints its texts and writes target/main-activity.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MainStart {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume to visible, so the decor
        // view has been attached and laid out before its size is read for the bitmap.
        View root = Robolectric.buildActivity(MainActivity.class,
                launcher(RuntimeEnvironment.getApplication())).setup().get().getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's pixel size; at xhdpi one dp is two pixels, so the
        // configured 411 by 891 dp screen is 822 by 1782 pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", "main-activity.png");
        // Creates target when it is absent, as on a clean checkout; mkdirs returns false when it
        // already exists, which is fine here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The launcher's "Pharoah Auto" entry, found as Android's launcher finds it. */
    static Intent launcher(Context app) {
        PackageManager packages = app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The query is limited to this app's package, so a same-labelled entry from another app
        // can never match.
        for (ResolveInfo entry : packages.queryIntentActivities(
                new Intent(main).setPackage(app.getPackageName()), 0))
            if ("Pharoah Auto".contentEquals(entry.loadLabel(packages)))
                return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        throw new AssertionError("The launcher has no Pharoah Auto");
    }

    private static void print(View view) {
        // Button and EditText extend TextView, so their texts print too; children are visited
        // depth first in child order.
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
