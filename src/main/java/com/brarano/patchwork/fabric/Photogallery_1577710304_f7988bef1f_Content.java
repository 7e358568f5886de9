package com.brarano.patchwork.fabric;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brarano.patchwork.fabric.ads.AdConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1577710304_f7988bef1f_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    int currentPosition = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    private int permissionRequestCode;
    private boolean useIntentIndex = true;
    /**
     * Fixed when the activity is constructed. The same flag gates the menu items, the context menu
     * and both wallpaper paths.
     */
    private boolean wallpaperAllowed = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareAllowed = true; // (default true)
    private boolean captionsDefault = true; // (default true)
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, so that only wallpaper
     * changes started here produce the success toast. It is cleared on failure or by the first
     * ACTION_WALLPAPER_CHANGED broadcast.
     */
    private boolean wallpaperPending = false;
    private boolean captionsShown = captionsDefault;
    private CaptionPrefs viewerState = null;

    // Copy the specified asset into the Pictures folder and return the Uri of the copy
    private Uri exportToGallery(int index, boolean generateTempName) {
        // get asset filename from array in resources
        String filename = getPhotoAssetPath(index);
        if (filename == "")
            return null;

        // grab the uri of the current asset file
        final Uri uri = Uri.parse(filename);

        // if we have a valid Uri, use it to write the asset to a folder in Pictures
        if (uri != null) {
            final String filePath = uri.getLastPathSegment();
            // The suffix keeps the dot, e.g. "photo.jpg" gives ".jpg".
            String suffix = filePath.substring(filePath.lastIndexOf("."));

            // generate a filename for the copied asset based on whether it's a temp or not
            String file = "image";

            // Every temp export shares the "wallpaper" prefix, and uniqueFileUri numbers the
            // copies. Repeated requests therefore give wallpaper.jpg, wallpaper1.jpg,
            // wallpaper2.jpg and so on. Earlier copies are never deleted here, so they stay in the
            // folder.
            if (generateTempName) {
                if (filePath != null && !"".equals(filePath)) {
                    // use asset name content
                    file = "wallpaper"; // with fixed prefix
                    suffix = filePath.substring(filePath.lastIndexOf("."));
                } else {
                    // otherwise fall back to the fixed prefix and a .jpg suffix
                    file = "wallpaper"; // with fixed prefix
                    suffix = ".jpg";
                }
            } else {
                if (filePath != null && !"".equals(filePath)) {
                    // use asset name content
                    file = filePath; // with full asset name
                    suffix = filePath.substring(filePath.lastIndexOf("."));
                } else {
                    suffix = ".jpg";
                }
            }

            File folder;

            // exported images go to Pictures/Patchwork Fabric Ornament
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                folder = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        File.separator + "Patchwork Fabric Ornament");
            } else {
                folder = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Pictures" + File.separator + "Patchwork Fabric Ornament");
            }

            // if needed, create the directory
            if (!folder.exists()) {
                // The result of mkdirs is not checked. If the folder can't be made, the
                // FileOutputStream in copyAsset throws, and the error is logged and shown.
                folder.mkdirs();
            }

            final String folderPath = folder.getAbsolutePath();

            String destinationUri = null;
            if (folderPath != null) {
                // Generate a unique filename for the photo file based on the
                // default file name and check for previous instances to ensure uniqueness
                destinationUri = uniqueFileUri(folderPath, file, suffix);
            }

            File destFile = null;
            Uri payload = null;
            if (destinationUri != null) {
                payload = Uri.parse(destinationUri);
                if (payload != null) {
                    destFile = new File(payload.getPath());
                }
            }

            // payload is set whenever a destination name was found, even if the copy below throws,
            // so a non-null result doesn't prove the file exists. findMediaUri checks
            // location.exists() before inserting, for that case.
            if (destFile != null) {
                // if we have everything, facilitate the copy and update the media scanner
                try {
                    // AssetManager.openFd only works for assets stored uncompressed in the
                    // package; a compressed asset throws here and the failure is logged and shown.
                    AssetFileDescriptor assetFileDescriptor = getResources().getAssets()
                            .openFd(filename);
                    copyAsset(assetFileDescriptor, destFile);

                    // The media scanner broadcast runs asynchronously, so the copy may not be
                    // indexed when findMediaUri runs right after. That is why findMediaUri inserts
                    // its own row if the query finds nothing.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, payload);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // drop the partial copy, so findMediaUri finds no file to offer
                    destFile.delete();
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                            Toast.LENGTH_LONG).show();
                }
            }

            // return the finished copy back to the caller
            return payload;
        }

        return null;
    }

    // retrieve the MediaStore API Uri for the target file
    private static Uri findMediaUri(Context context, File location) {
        Uri mediaUri = null;
        String where = MediaStore.Images.Media.DATA + "=? ";
        String[] whereArgs = {location.getAbsolutePath()};
        String[] projection = {MediaStore.Images.ImageColumns._ID};

        // query the media store for this file
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, whereArgs,
                        null);
        // if it exists already, ask the MediaStore for the correct Uri
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int id = cursor.getInt(idIndex);
            // build the uri from the media index id
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        } else {
            // doesn't exist in the repository
            // if the file does exist on the filesystem
            if (location.exists()) {
                // Reached only when no MediaStore row matches the absolute path. The row gets only
                // the DATA column; if the file is missing too, the method returns null and no
                // chooser is shown.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, location.getAbsolutePath());
                // create a new column in the store and return its Uri
                mediaUri = context.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return mediaUri;
    }

    // Return a unique file Uri for a photo file in the target folder with the desired name and
    // suffix, appending integers as needed to ensure uniqueness
    private static String uniqueFileUri(String targetFolder, String filename, String suffix) {
        int fileIndex = 0;
        String uriPath;
        String fileUri;
        File file;

        // initial filename without appended index
        uriPath = filename + suffix;
        // check to see if the file exists...
        file = new File(targetFolder, uriPath);
        while (file.exists()) {
            fileIndex++;
            // if it does, take the current fileIndex and loop again with index added to filename
            uriPath = filename + fileIndex + suffix;
            file = new File(targetFolder, uriPath);
        }
        // if we got here, then the name is unique
        fileUri = "file://" + targetFolder + File.separator + uriPath;

        return fileUri;
    }

    /**
     * The request code 2 must match case 2 in onRequestPermissionsResult. Both request branches
     * send 2, one through permissionRequestCode and one as a literal.
     */
    private void checkPermissionThenSetWallpaper() {
        // get the app activity
        final Activity activity;
        activity = this;
        // prepare a request value to check against approved permissions once this completes
        permissionRequestCode = 2;
        // check for permissions to save photo
        final boolean hasPermission = (android.support.v4.content.ContextCompat
                .checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        // if permissions have been granted
        if (hasPermission) {
            // initiate set as wallpaper request with the current photo
            setWallpaper(viewPager.getCurrentItem());
        } else {
            final boolean rationale = ActivityCompat.
                    shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                // user has already denied a request at least once before but didn't check "don't ask
                // again", so provide a rationale for asking for permission.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both dialog buttons, so only the
                                // positive button goes on to request the permission; any other
                                // button just dismisses.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // user indicated they wanted to proceed
                                    ActivityCompat.requestPermissions(
                                            activity, new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                // haven't asked for permission yet or user has clicked "don't ask again". directly
                // request the permission. If the user has clicked "don't ask again," then no
                // dialog box will actually pop up, but the request will immediately go down to
                // onRequestPermissionsResult below
                ActivityCompat.requestPermissions(
                        activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
    }

    private void refreshFragment(int position, boolean captions, boolean doFade) {
        // The bounds check lets callers pass position + 1 on the last page without going out of
        // range.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the cached fragment when there is one, so refreshing does
            // not normally build a new page.
            final PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (frag != null) {
                frag.setCaptionsVisible(captions, doFade);
            }
        }
    }

    /**
     * Streams the asset through an 8 KB buffer. Both streams are closed in finally, and any
     * IOException is logged and rethrown to the caller.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File destFile)
            throws
            IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * The one listener is passed twice, so its onClick must tell the buttons apart by the which
     * argument.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClickListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create().show();
    }

    // build a share Intent based on the current photo in the pager
    private Intent buildShareIntent(int position) {
        // Copies the asset into app-private storage under a millisecond timestamp with the
        // original suffix, e.g. 1234567890123.png. It then exposes the copy through a content Uri
        // with authority packageName + ".provider", which must match the provider's registered
        // authority. Any failure returns null.
        if (shareAllowed) {
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            String filename = getPhotoAssetPath(position);
            if (filename != "") {
                String suffix = filename.substring(filename.lastIndexOf("."));
                String tempName = String.valueOf(System.currentTimeMillis()) + suffix;
                File tempFile = new File(getFilesDir(), tempName);
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getAssets().open(filename);
                    byte buf[] = new byte[1024];
                    int len;
                    out = new FileOutputStream(tempFile);
                    while ((len = in.read(buf, 0, 1024)) > 0)
                        out.write(buf, 0, len);
                    out.close();
                    in.close();
                    Uri uri;
                    uri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", tempFile);
                    // Lets the receiving app read the content Uri without holding its own storage
                    // permission.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    return share;
                } catch (Exception e) {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException closeError) {
                    }
                    return null;
                }
            }
        }
        return null;
    }

    // Create the system share chooser using the Intent returned from buildShareIntent
    private Intent createShareChooser(int position) {
        if (shareAllowed) {
            final Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    // return the pathname of the photo asset at the indicated position
    private String getPhotoAssetPath(int index) {
        // retrieve the name of this photo
        Resources resources = getResources();
        final String[] bundledFiles = resources
                .getStringArray(R.array.Photogallery_1577710304_f7988bef1f_photo_files);
        if (index >= 0 && index < bundledFiles.length) {
            String asset = bundledFiles[index];
            if (!"".equals(asset)) {
                return "Photogallery_1577710304_f7988bef1f/gallery_4/" + asset;
            }
        }
        return "";
    }

    // sets the desktop wallpaper to the indicated photo, directly via stream on older devices
    private void setWallpaper(int index) {
        if (wallpaperAllowed) {
            // The direct stream path is used only below Gingerbread when ATTACH_DATA is
            // unsupported; otherwise the photo is exported and handed to a "set as" chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    && !WallpaperSupport.isSetAsSupported()) {
                // the pre-Gingerbread path...
                final String wallpaperPath = getPhotoAssetPath(index);
                if (wallpaperPath != "") {
                    try {
                        // The flag must be set before setStream, because the change broadcast can
                        // arrive as soon as the wallpaper is replaced.
                        wallpaperPending = true;
                        final InputStream is = getResources().getAssets().open(wallpaperPath);
                        final WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(is);
                        } finally {
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                launchSetAsIntent(index);
            }
        }
    }

    // handle setting as a desktop wallpaper using the ATTACH_DATA intent
    private void launchSetAsIntent(int index) {
        if (wallpaperAllowed) {
            final String wallpaperPath = getPhotoAssetPath(index);
            if (wallpaperPath != "") {
                // wallpaperAllowed is always true at this point because of the check above, so the
                // wallpaper export always takes the "wallpaper" prefix and never the asset's own
                // name.
                final Uri wallpaperUri = exportToGallery(index, wallpaperAllowed);
                final Uri wallpaperMediaUri = findMediaUri(this,
                        new File(wallpaperUri.getPath()));
                if (wallpaperMediaUri != null) {
                    final Intent attachData = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachData.setDataAndType(wallpaperMediaUri, "image/*");
                    attachData.putExtra("mimeType", "image/*");
                    attachData.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooserIntent = Intent
                            .createChooser(attachData, getString(R.string.set_as_chooser_title));
                    // The chooser is started as a new task. Without read and write grants on the
                    // attach intent, the receiving app could not open the MediaStore Uri.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        // If no app handles ATTACH_DATA, fall back first to WallpaperSupport's
                        // picker, then to setting the stream directly, as on the pre-Gingerbread
                        // path.
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // Attach_Data intent failed to spawn, so if we know we can do it, try
                        // another technique for setting the desktop wallpaper
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.openFallback(this);
                        } else {
                            try {
                                if (wallpaperPath != "") {
                                    try {
                                        wallpaperPending = true;
                                        final InputStream is = getResources().getAssets()
                                                .open(wallpaperPath);
                                        final WallpaperManager wm = WallpaperManager
                                                .getInstance(this);
                                        try {
                                            wm.setStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e0) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e1) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * Syncs the current page and the next one without a fade, so both pages visible during a swipe
     * show the same caption state.
     */
    @Override
    public void onPageScrolled(int position,
            float positionOffset, int offsetPixels) {
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        refreshFragment(position, captionsShown, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1577710304_f7988bef1f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // map the unpinned detail styles to their pinned counterparts
        int id = super.getDetailOverridesResId();

        // Unpinned detail styles become their pinned counterparts; any other style id passes
        // through unchanged.
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }

        return id;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // whether the parent activity can be navigated to
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int index = viewPager.getCurrentItem();
        if (index != -1) {
            // handle the request in-component for the wallpaper and share actions
            switch (item.getGroupId()) {
                // Group ids must match those given in onCreateContextMenu: 1 for wallpaper, 3 for
                // share. Group 2 is consumed with no action.
                case 3: // share group
                    handled = true;
                    if (shareAllowed) {
                        final Intent intent = createShareChooser(index);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 1: // wallpaper group
                    handled = true;
                    if (wallpaperAllowed) {
                        checkPermissionThenSetWallpaper();
                    }
                    break;
                case 2:
                    handled = true;
                    break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1577710304_f7988bef1f_activity_title);

        // "CaptionState" is the key written in onSaveInstanceState and read again in
        // onRestoreInstanceState. A missing key means captions on.
        captionsShown = savedInstanceState != null
                ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsDefault;

        viewerState = CaptionPrefs.getInstance(this);

        // register to be alerted when the wallpaper is changed
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The same receiver instance must be used
        // for both calls.
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // create some padding between slides
        final float pagerPadding = 16f;
        // 16dp is converted to pixels for this screen, e.g. at density 2.0 it becomes 32 px; the
        // cast truncates any fraction.
        viewPager.setPageMargin((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, pagerPadding,
                        getResources().getDisplayMetrics()));

        // set the photo viewer's PagerAdapter
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (useIntentIndex) {
            // check for an index embedded in the launching intent
            Bundle dataBundle = getIntent().getExtras();
            // "index_position" selects the starting photo. -1, or no extras at all, leaves the
            // pager on its first page.
            int index = (dataBundle != null) ?
                    dataBundle.getInt("index_position", -1) : -1;
            if (index != -1) {
                // set the pager index, but in non-smooth scrolling mode so it jumps right there
                // without stopping at every intermediate file
                viewPager.setCurrentItem(index, false /*smoothScroll*/);
            }
        }

        // load the banner ad into the content ad layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            menu.add(1,
                    0,
                    0,
                    R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3,
                    0,
                    0,
                    R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle is shown only when captions are on by default.
            if (!captionsDefault) { // captions are off, so hide the UI
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) { // wallpaper is blocked, so hide the UI
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // only insert a share option if sharing is allowed
        if (shareAllowed) {
            // The share item is added in code rather than from the menu resource. Its id must
            // match the R.id.share case in onOptionsItemSelected.
            final MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                    R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle the item selection
        final int position = viewPager.getCurrentItem();

        switch (item.getItemId()) {
            case R.id.share:
                // open the system share chooser
                final Intent sendIntent = createShareChooser(position);
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                return true;

            // Toggle captions with a fade on the visible page. Other cached pages switch
            // instantly, and pages not yet created pick up captionsShown through getItem.
            case R.id.captions:
                // toggle the caption state and update the activity
                captionsShown = !captionsShown;
                final int index = viewPager.getCurrentItem();
                refreshFragment(index, captionsShown, true);
                // update the other cached pages too
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    final WeakReference<Fragment> weakFrag = pagerAdapter.fragmentRefs.get(i);
                    final Fragment fragObj = weakFrag != null ? weakFrag.get() : null;
                    final PhotoViewerFragment frag = (PhotoViewerFragment) fragObj;
                    // The current page is skipped because refreshFragment already updated it with
                    // a fade, and cleared weak references give a null frag.
                    if (i != index && frag != null) {
                        frag.setCaptionsVisible(captionsShown, false /*doFade*/);
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                checkPermissionThenSetWallpaper();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // handle the permission request result by taking the indicated action for further processing
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // dispatch based on permission requested from the calling site
        switch (requestCode) {
            case 2:
                // grantResults is empty when the request is cancelled, so the length is checked
                // before reading element 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This is read before super so that captionsShown is current before any fragment state is
        // restored.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    // pager adapter that keeps weak references to the fragments it instantiates
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by pager position. The references are weak so that fragments the state adapter
         * drops can still be collected. Entries are never removed, only cleared, so a lookup may
         * hold a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> weakFrag = fragmentRefs.get(position);
            if (weakFrag != null) {
                weakFrag.clear();
            }
        }

        @Override
        public int getCount() {
            Resources resources = getResources();
            final String[] bundledFiles = resources
                    .getStringArray(R.array.Photogallery_1577710304_f7988bef1f_photo_files);
            return bundledFiles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                final String[] bundledFiles = resources
                        .getStringArray(R.array.Photogallery_1577710304_f7988bef1f_photo_files);
                final String[] bundledTitles = resources
                        .getStringArray(R.array.Photogallery_1577710304_f7988bef1f_photo_titles);
                final String[] bundledCaptions = resources
                        .getStringArray(R.array.Photogallery_1577710304_f7988bef1f_photo_captions);
                // files, titles and captions are indexed by the same position, so the titles and
                // captions arrays must be at least as long as the files array. Otherwise this
                // throws ArrayIndexOutOfBoundsException.
                if (bundledFiles != null && bundledTitles != null && bundledCaptions != null) {
                    fragment = PhotoViewerFragment.newInstance(
                            "Photogallery_1577710304_f7988bef1f/gallery_4/" + bundledFiles[position],
                            bundledTitles[position], bundledCaptions[position],
                            captionsShown, viewerState);
                }
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the existing fragment for this position or a new one from getItem. The
            // older reference is cleared and replaced so the map tracks the current instance.
            final Object fragObj = super.instantiateItem(container, position);
            if (fragObj != null) {
                final PhotoViewerFragment frag = (PhotoViewerFragment) fragObj;
                final WeakReference<Fragment> weakFrag = fragmentRefs.get(position);
                if (weakFrag != null) {
                    weakFrag.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(frag));
            }

            return fragObj;
        }
    }

    /**
     * Any wallpaper change while wallpaperPending is true counts as success, whichever app made
     * it. The chooser path never sets the flag, so it never shows this toast.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                // The desktop wallpaper image is now the image just selected, so confirm.
                Toast
                        .makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
                        .show();
                wallpaperPending = false;
            }
        }
    }
}
