/*
 * Runs each gallery activity under Robolectric, once per entry of GALLERIES. galleries() yields a
 * pair of simple name and index; the constructor turns the index into the activity class and the
 * name into the asset folder, and every test builds its activity with open. Before each test,
 * setUp clears FileProvider's cached roots and registers MediaStoreProvider under the "media"
 * authority, so the media rows start empty. The helpers pick menu items the way the action bar
 * does (select), find a live page by its title (pageView), and read the intent wrapped by the last
 * chooser (chosen).
 */
package com.brarano.patchwork.fabric;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery jobs, run over each of the nine gallery activities. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Order matters: the constructor turns position i into the asset subfolder gallery_i, and
     * MainActivityTest checks the launcher's rows against this same order.
     */
    static final Class<?>[] GALLERIES = {
            Photogallery_1577709409_78f2be99af_Content.class,
            Photogallery_1577709781_48ecf3c895_Content.class,
            Photogallery_1577710007_bab32d8df1_Content.class,
            Photogallery_1577710195_761e916651_Content.class,
            Photogallery_1577710304_f7988bef1f_Content.class,
            Photogallery_1577710407_a13b904bd3_Content.class,
            Photogallery_1577710535_5b9e5adafc_Content.class,
            Photogallery_1577710644_38172fe43a_Content.class,
            Photogallery_1577710782_d23b4c7ec3_Content.class};

    /**
     * name = "{0}" labels each run with the class's simple name; the index reaches the constructor
     * as its second argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> galleries() {
        List<Object[]> galleries = new ArrayList<Object[]>();
        for (int i = 0; i < GALLERIES.length; i++) {
            galleries.add(new Object[]{GALLERIES[i].getSimpleName(), i});
        }
        return galleries;
    }

    private final Class<? extends FragmentActivity> galleryClass;
    private final String assetFolder;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The public pictures folder where the set-as-wallpaper tests expect wallpaper.png, then
     * wallpaper1.png, to be written.
     */
    private final File picturesFolder = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Patchwork Fabric Ornament");
    private MediaStoreProvider mediaStore;

    public GalleryTest(String name, int index) {
        galleryClass = GALLERIES[index].asSubclass(FragmentActivity.class);
        // Example: name Photogallery_1577709409_78f2be99af_Content at index 0 gives the folder
        // Photogallery_1577709409_78f2be99af/gallery_0/.
        assetFolder = name.replace("_Content", "") + "/gallery_" + index + "/";
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of an earlier test's files dir: each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, hence setAccessible; the null argument to get reads the
        // static field.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A new provider for each test, so the first inserted row gets _id 1 again.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * An index of -1 leaves out the "index_position" extra so the activity picks its own start
     * page; setup() drives the activity through create, start, resume and visible.
     */
    private ActivityController<? extends FragmentActivity> open(int index) {
        Intent intent = new Intent(app, galleryClass);
        if (index != -1) {
            intent.putExtra("index_position", index);
        }
        return Robolectric.buildActivity(galleryClass, intent).setup();
    }

    /** Picks an options-menu item the way the action bar does: from the menu the activity builds. */
    private static void select(FragmentActivity activity, int itemId) {
        // The PopupMenu only supplies an empty real Menu for the activity's onCreateOptionsMenu to
        // fill. That menu holds no Up item, so one with android.R.id.home is added by hand before
        // onOptionsItemSelected is called.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.pager)).getMenu();
        activity.onCreateOptionsMenu(menu);
        if (itemId == android.R.id.home) {
            menu.add(0, itemId, 0, "Up");
        }
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    private static PhotoViewPager pager(FragmentActivity activity) {
        return (PhotoViewPager) activity.findViewById(R.id.pager);
    }

    private String[] titles() {
        // Looks up the string array named by the first segment of assetFolder plus
        // "_photo_titles"; its entry i is the title of photo i.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                assetFolder.split("/")[0] + "_photo_titles", "array", app.getPackageName()));
    }

    /** The live page that shows photo number page. */
    private View pageView(FragmentActivity activity, int page) {
        // Pages are matched by their title text, so the result does not depend on where a fragment
        // sits in the manager's list. The method returns null when no live fragment view shows
        // that title.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (view != null && ((TextView) view.findViewById(R.id.photo_title)).getText().equals(titles()[page])) {
                return view;
            }
        }
        return null;
    }

    private static boolean captionsShown(View page) {
        return page.findViewById(R.id.photo_title).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.photo_caption).getVisibility() == View.VISIBLE;
    }

    private byte[] asset(String file) throws IOException {
        return read(app.getAssets().open(assetFolder + file));
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read returns -1, then closes the stream, so each caller
        // must pass a stream of its own.
        for (int n; (n = input.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        input.close();
        return bytes.toByteArray();
    }

    /** The intent wrapped by the chooser that the activity started last. */
    private static Intent chosen(FragmentActivity activity) {
        // getNextStartedActivity also takes the intent out of Robolectric's record, so a second
        // call sees a different start, or null.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void grantStorage() {
        // Only WRITE_EXTERNAL_STORAGE is granted. Tests that skip this call go through the
        // permission request instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void browse() {
        FragmentActivity activity = open(-1).get();
        // Each gallery is expected to hold three photos, and with no index extra the pager starts
        // on page 0.
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(0, pager(activity).getCurrentItem());

        activity = open(2).get();
        assertEquals(2, pager(activity).getCurrentItem());
        View page = pageView(activity, 2);
        assertNotNull(page);
        Bitmap photo = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // A width of 64 shows that a bitmap was decoded into the ImageView. Index 2 is the third
        // photo, so its caption ends with "photo 3 of 3".
        assertEquals(64, photo.getWidth());
        assertTrue(((TextView) page.findViewById(R.id.photo_caption)).getText().toString().endsWith("photo 3 of 3"));
        assertTrue(captionsShown(page));
    }

    @Test
    public void captionsToggleOnLivePagesAndSurviveRecreate() {
        ActivityController<? extends FragmentActivity> controller = open(-1);
        FragmentActivity activity = controller.get();
        // R.id.captions toggles. The first choice hides the title and caption on both live pages,
        // 0 and its neighbour 1; the second choice shows them again.
        select(activity, R.id.captions);
        assertTrue(!captionsShown(pageView(activity, 0)) && !captionsShown(pageView(activity, 1)));
        select(activity, R.id.captions);
        assertTrue(captionsShown(pageView(activity, 0)) && captionsShown(pageView(activity, 1)));

        // Hidden again before recreate(), which rebuilds the activity and its fragments from saved
        // state; the hidden state must carry over, and one more toggle must still show the
        // captions.
        select(activity, R.id.captions);
        activity = controller.recreate().get();
        assertTrue(!captionsShown(pageView(activity, 0)) && !captionsShown(pageView(activity, 1)));
        select(activity, R.id.captions);
        assertTrue(captionsShown(pageView(activity, 0)));
    }

    @Test
    public void shareHandsTheAssetToTheChooserThroughTheFileProvider() throws IOException {
        // Opening on page 1 means the asset is photo_2.png, since the asset files are numbered
        // from 1.
        FragmentActivity activity = open(1).get();
        select(activity, R.id.share);
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must be a content URI of the app's provider authority, and reading it back
        // through the content resolver must give the asset's exact bytes.
        assertEquals("content", stream.getScheme());
        assertEquals("com.brarano.patchwork.fabric.provider", stream.getAuthority());
        assertArrayEquals(asset("photo_2.png"), read(activity.getContentResolver().openInputStream(stream)));

        // Storage that can't take the copy (the files dir is a plain file here): no chooser, no crash.
        File files = activity.getFilesDir();
        // The directory is emptied first because File.delete fails on a directory that is not
        // empty, and the assertTrue below would then fail.
        for (File copy : files.listFiles()) {
            copy.delete();
        }
        assertTrue(files.delete() && files.createNewFile());
        select(activity, R.id.share);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setAsWallpaperSavesTheCopyAndOffersIt() throws IOException {
        // With the permission granted, page 0's photo_1.png must be written as wallpaper.png in
        // the pictures folder and offered by its media URI. That URI is row 1 because setUp
        // registered an empty provider.
        grantStorage();
        FragmentActivity activity = open(-1).get();
        select(activity, R.id.set_as_wallpaper);
        Intent attach = chosen(activity);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/1"), attach.getData());
        assertArrayEquals(asset("photo_1.png"), read(new FileInputStream(new File(picturesFolder, "wallpaper.png"))));

        // A second save must not reuse the file: the copy goes to wallpaper1.png and its new row
        // gets id 2.
        select(activity, R.id.set_as_wallpaper);
        assertEquals(Uri.parse("content://media/external/images/media/2"), chosen(activity).getData());
        assertTrue(new File(picturesFolder, "wallpaper1.png").exists());
    }

    @Test
    public void storagePermissionIsAskedWithRequestCode2() {
        FragmentActivity activity = open(-1).get();
        select(activity, R.id.set_as_wallpaper);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A fresh activity with the rationale flag set must show a dialog. Its negative button
        // must request nothing, and its positive button must request exactly
        // WRITE_EXTERNAL_STORAGE with code 2.
        activity = open(-1).get();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(activity, R.id.set_as_wallpaper);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the button click posted before the checks.
        shadowOf(activity.getMainLooper()).idle();
        assertNull(shadow.getLastRequestedPermission());
        select(activity, R.id.set_as_wallpaper);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadow.clearNextStartedActivities(); // the system's permission screen
        // A denied result must start nothing. A granted result for code 2 must go on to the
        // ATTACH_DATA chooser with no further menu choice.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(activity).getAction());
    }

    @Test
    public void longPressOpensTheContextMenu() {
        grantStorage();
        FragmentActivity activity = open(-1).get();
        // performLongClick returns true when the press was handled. The context menu appears as a
        // dialog with two entries: wallpaper first, share second.
        assertTrue(pageView(activity, 0).findViewById(R.id.photo).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        assertEquals(2, entries.getCount());
        assertEquals(app.getString(R.string.photo_context_menu_wallpaper), entries.getItemAtPosition(0).toString());
        shadowOf(entries).performItemClick(0);
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(activity).getAction());

        // The menu is opened again to pick the second entry, share, which must lead to an
        // ACTION_SEND chooser.
        assertTrue(pageView(activity, 0).findViewById(R.id.photo).performLongClick());
        entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.photo_context_menu_share), entries.getItemAtPosition(1).toString());
        shadowOf(entries).performItemClick(1);
        assertEquals(Intent.ACTION_SEND, chosen(activity).getAction());
    }

    @Test
    public void upStartsTheLauncher() {
        FragmentActivity activity = open(-1).get();
        ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
        // Up must be shown, so the gallery's isParentReachable is true.
        // AndromoActivity.onOptionsItemSelected then starts the first parent class name, which
        // must be MainActivity.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        select(activity, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void existingMediaStoreRowIsReused() {
        grantStorage();
        // Two rows are inserted before opening, other.png as id 1 and wallpaper.png as id 2.
        // Finding wallpaper.png therefore needs a match on its _data path beyond the first row,
        // and its URI must be reused instead of a new insert.
        picturesFolder.mkdirs();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, new File(picturesFolder, "wallpaper.png").getAbsolutePath());
        ContentValues other = new ContentValues();
        other.put(MediaStore.Images.Media.DATA, new File(picturesFolder, "other.png").getAbsolutePath());
        mediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, other);
        Uri existing = mediaStore.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        FragmentActivity activity = open(-1).get();
        select(activity, R.id.set_as_wallpaper);
        assertEquals(existing, chosen(activity).getData());
    }

    /** Robolectric's own WallpaperManager shadow names a class that SDK 35 lacks: this one keeps the stream's bitmap. */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperManagerOn35 {
        /**
         * Static so the test can read the decoded bitmap after the activity calls setStream; the
         * test resets it to null before use.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setStream(InputStream stream, Rect visibleCropHint, boolean allowBackup, int which) {
            // Decodes the stream the app passes and returns 1 as the wallpaper id, so no device
            // wallpaper is touched.
            wallpaper = BitmapFactory.decodeStream(stream);
            return 1;
        }
    }

    @Test
    @Config(shadows = ShadowWallpaperManagerOn35.class)
    public void withNoChooserTheWallpaperIsSetDirectlyAndConfirmedOnce() throws IOException {
        grantStorage();
        ShadowWallpaperManagerOn35.wallpaper = null;
        FragmentActivity activity = open(-1).get();
        // A WALLPAPER_CHANGED broadcast before any set must produce no toast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(activity.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // checkActivities(true) makes startActivity fail for intents that no activity resolves.
        // That blocks the chooser, so the activity must call setStream itself, with no started
        // activity left behind.
        shadowOf(app).checkActivities(true);
        select(activity, R.id.set_as_wallpaper);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(64, ShadowWallpaperManagerOn35.wallpaper.getWidth());
        // The broadcast that follows the direct set must now bring the success toast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }
}
