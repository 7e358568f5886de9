/*
 * Checks the launcher against GalleryTest.GALLERIES. The list must have one row per class, and row
 * i must show the string named by replacing _Content with _activity_title in the class's simple
 * name. Clicking row i must start that class.
 */
package com.brarano.patchwork.fabric;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheGalleriesAndOpensTheChosenOne() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.gallery_list);
        assertEquals(GalleryTest.GALLERIES.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            int title = launcher.getResources().getIdentifier(
                    GalleryTest.GALLERIES[i].getSimpleName().replace("_Content", "_activity_title"), "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), list.getItemAtPosition(i));
            // getNextStartedActivity takes each started intent off Robolectric's record, so every
            // click is checked on its own.
            shadowOf(list).performItemClick(i);
            assertEquals(GalleryTest.GALLERIES[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
