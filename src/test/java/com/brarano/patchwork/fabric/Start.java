/*
 * Prints the launcher's title and numbered entries, then optionally follows one entry into its
 * gallery and prints the gallery's title, photo count and current page text before drawing the
 * window. MediaStoreProvider is registered first so the gallery can reach a "media" provider.
 */
package com.brarano.patchwork.fabric;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: the launcher lists the galleries, and with
 * -Dgallery=N (1 to 9) entry N is chosen and the gallery it starts is shown. The window is
 * drawn to target/start.png. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) shown.findViewById(R.id.gallery_list);
        System.out.println(shown.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
        }
        String gallery = System.getProperty("gallery");
        if (gallery != null) {
            // The property is 1-based, so -Dgallery=3 clicks row index 2; a value outside the row
            // count makes getView fail.
            int entry = Integer.parseInt(gallery) - 1;
            // performItemClick needs a row view, so one is made with the adapter's getView; the
            // position also serves as the id.
            list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
            Intent started = shadowOf(shown).getNextStartedActivity();
            Class<? extends Activity> galleryClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // The gallery is built from the exact intent the launcher started, so it gets the same
            // extras a real launch would.
            shown = Robolectric.buildActivity(galleryClass, started).setup().get();
            PhotoViewPager pager = (PhotoViewPager) shown.findViewById(R.id.pager);
            // Idling for a second lets posted layout and paging work finish before the current
            // page is read.
            shadowOf(shown.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View page = pager.getChildAt(pager.getCurrentItem());
            System.out.println(shown.getTitle() + ": " + pager.getAdapter().getCount() + " photos, showing "
                    + ((TextView) page.findViewById(R.id.photo_title)).getText() + ": "
                    + ((TextView) page.findViewById(R.id.photo_caption)).getText());
        }
        shadowOf(shown.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. PNG ignores the quality value of 100,
        // so the image is written without loss.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("window drawn to target/start.png");
    }
}
