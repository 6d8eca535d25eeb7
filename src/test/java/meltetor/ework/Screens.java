/*
 * Renders an activity's whole window off screen at a fixed 1080 × 1920 pixel size and writes it as
 * a PNG, returning the written file. Measuring with exact specs and laying out before drawing
 * gives the view tree that size even if it was never laid out. The folder is relative to the
 * working directory.
 */
package meltetor.ework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/** Draws an activity's window into target/screens/NAME.png (needs GraphicsMode NATIVE). */
public final class Screens {

    private Screens() {}

    public static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; if the folder is still missing, the FileOutputStream
        // below throws instead.
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
