package com.beldavex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start (the host's part): with the server stand-in up, starts the app as Android would,
 * from the launcher or from a VIEW intent for -Dlink=beldavex://..., follows the screens it opens,
 * prints the texts the last one shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
                ? context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context().getPackageName());
        intent = intent.setComponent(intent.resolveActivity(context().getPackageManager()));
        @SuppressWarnings("unchecked")
        Activity screen = start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
            waitFor("the app", () -> true);
            Thread.sleep(100);
            if (shadowOf(screen).peekNextStartedActivity() != null) {
                screen = follow(screen);
                quiet = System.currentTimeMillis();
            }
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getName() + "\n" + texts(decor));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
