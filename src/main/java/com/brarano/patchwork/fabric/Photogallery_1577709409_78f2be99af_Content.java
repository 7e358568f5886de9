/*
 * Shows a swipeable gallery of images bundled as app assets, one page per entry of a string-array
 * resource, with captions, sharing and set-as-wallpaper actions. onCreate builds a
 * PhotoPagerAdapter for the PhotoViewPager and can open at the "index_position" extra. Page
 * callbacks and the captions menu item push the shared captionsVisible flag into the page
 * fragments, which the adapter tracks through weak references. Sharing copies the asset into
 * app-private storage and offers it through a file provider URI in a chooser. Setting a wallpaper
 * first checks storage permission, then either streams the asset into WallpaperManager or saves a
 * copy to Pictures and launches an "attach data" chooser. The wallpaperPending flag tells the
 * registered WALLPAPER_CHANGED receiver whether to show a success toast.
 */
package com.brarano.patchwork.fabric;

import android.Manifest;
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

/**
 * Implements ViewPager.OnPageChangeListener so that swipes keep each visible page's caption in
 * step with captionsVisible.
 */
public class Photogallery_1577709409_78f2be99af_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one helper; used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    /**
     * -1 means "no start page"; onCreate calls setCurrentItem only for other values, so the pager
     * stays on page 0.
     */
    int defaultIndex = -1;
    private boolean useIntentPosition = true;
    /**
     * Fixed when the activity is built; gates the wallpaper menu items, the context-menu entry and
     * both wallpaper code paths.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Final so that the instance registered in onCreate is the same one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a wallpaper is written and cleared by the receiver after its toast,
     * so only wallpaper changes started here report success.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in textual order, so this reads captionsDefault (true) only because
     * that field is declared above it.
     */
    private boolean captionsVisible = this.captionsDefault;
    private CaptionPrefs captionPrefs = null;
    /**
     * Set to 2 before a permission request; onRequestPermissionsResult matches the literal 2, so
     * both must stay equal.
     */
    private int permissionRequestCode;

    private Uri saveImageToPictures(int position, boolean setAsWallpaper) {
        Uri fileUri = null;
        String path = getPhotoAssetPath(position);
        if (path != "") {
            Uri assetUri = Uri.parse(path);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. ".png" from "rose.png", because
                // getUniqueFilePath joins name and extension directly.
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                if (setAsWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File photobookDir;
                // From FROYO on, the platform's public Pictures directory is used; older builds
                // build the same path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // use the standard Pictures directory
                    photobookDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Patchwork Fabric Ornament");
                } else {
                    // use the standard Pictures directory
                    photobookDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Patchwork Fabric Ornament");
                }
                // Creates the folder and any missing parents so that the exists() checks in
                // getUniqueFilePath run against a real directory.
                if (!photobookDir.exists()) {
                    photobookDir.mkdirs();
                }
                String fileUrl = photobookDir.getAbsolutePath();
                if (fileUrl != null) {
                    fileUrl = getUniqueFilePath(fileUrl, fileName, fileExtension);
                }
                File outputFile = null;
                if (fileUrl != null) {
                    fileUri = Uri.parse(fileUrl);
                    if (fileUri != null) {
                        outputFile = new File(fileUri.getPath());
                    }
                }
                if (outputFile != null) {
                    // A failed copy is not rethrown: its partial file is deleted and the failure is
                    // shown, so the caller still receives the URI of the target file, with no file.
                    try {
                        // AssetManager.openFd needs the asset stored uncompressed in the package;
                        // for a compressed asset it throws, and the catch below handles that.
                        AssetFileDescriptor assetDescriptor = getResources().getAssets().openFd(path);
                        copyStream(assetDescriptor, outputFile);
                        // Asks the media scanner to index the new file so that it can appear in
                        // MediaStore, where getImageContentUri looks it up by path.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        outputFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Turns a file into a MediaStore content URI by finding the image row whose DATA column equals
     * the file's absolute path. If a row has id 42, the result is EXTERNAL_CONTENT_URI with "/42"
     * appended. With no row, it inserts a row holding only DATA when the file exists, and returns
     * null when it does not. The cursor is closed on both branches.
     */
    private static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);

                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static String getUniqueFilePath(String basePath, String baseFileNameWithoutExt, String fileNameExt) {
        String mediaPath;
        int i = 0;
        String fileName = baseFileNameWithoutExt + fileNameExt;
        File mediaFile = new File(basePath, fileName);
        while (true) {
            if (mediaFile.exists()) {
                i++;
                fileName = baseFileNameWithoutExt + i + fileNameExt;
                mediaFile = new File(basePath, fileName);
            } else {
                mediaPath = "file://" + basePath + File.separator + fileName;
                break;
            }
        }
        return mediaPath;
    }

    /**
     * Entry point for every wallpaper action. If write-storage permission is already granted, it
     * sets the current page as wallpaper at once. Otherwise it shows a rationale dialog or asks
     * directly, and the outcome returns through onRequestPermissionsResult with code 2.
     */
    private void requestWallpaperPermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Only OK triggers the request; Cancel, or any other button, leaves
                            // the wallpaper unchanged.
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Photogallery_1577709409_78f2be99af_Content.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        break;
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(this.viewPager.getCurrentItem());
        }
    }

    /**
     * Ignores positions outside 0..count-1, so callers may pass a neighbour index that does not
     * exist. instantiateItem returns the adapter's existing fragment for the position, or creates
     * one, and also refreshes its weak reference. forceUpdate is passed to the fragment unchanged.
     */
    private void updateFragmentCaption(int fragmentPosition, boolean captionState, boolean forceUpdate) {
        PhotoViewerFragment fragment;
        if (fragmentPosition >= 0 && fragmentPosition < this.pagerAdapter.getCount()) {
            fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.viewPager, fragmentPosition);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionState, forceUpdate);
            }
        }
    }

    /**
     * Copies the asset to the file in 8 KB chunks until read returns -1. Both streams are closed
     * in the finally block. Any IOException is logged and rethrown so that saveImageToPictures can
     * delete the partial file.
     */
    private static void copyStream(AssetFileDescriptor assetDescriptor, File outputFile) throws IOException {
        InputStream assetInputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            assetInputStream = new BufferedInputStream(assetDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            while (true) {
                int bytesRead = assetInputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (assetInputStream != null) {
                    assetInputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the "which" argument, as the
     * listener in requestWallpaperPermission does.
     */
    private void showPermissionRationale(String rationaleMessage, DialogInterface.OnClickListener permissionRequestClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, permissionRequestClickListener).setNegativeButton(android.R.string.cancel, permissionRequestClickListener).create().show();
    }

    /**
     * Copies the asset into the app's private files directory as "<current millis><extension>" and
     * returns an ACTION_SEND intent. The intent carries a file-provider URI for that copy under
     * the authority "<package name>.provider". It returns null when sharing is off, the index has
     * no asset, or any step of the copy fails.
     */
    private Intent createShareIntent(int index) {
        if (this.shareEnabled) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String nameBase = String.valueOf(System.currentTimeMillis());
                File tmpFile = new File(getFilesDir(), nameBase + extension);
                try {
                    InputStream assetInput = getAssets().open(assetPath);
                    FileOutputStream output = null;
                    try {
                        int size;
                        byte[] buffer = new byte[1024];
                        output = new FileOutputStream(tmpFile);
                        // The intent is returned from inside the loop: the first read that yields
                        // no bytes (-1 at end of stream) takes the else branch, which closes both
                        // streams before building the URI.
                        do {
                            size = assetInput.read(buffer, 0, buffer.length);
                            if (size > 0) {
                                output.write(buffer, 0, size);
                            } else {
                                output.close();
                                assetInput.close();
                                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tmpFile));
                                // Grants the receiving app read access to the shared URI.
                                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                return sendIntent;
                            }
                        } while (size > 0);
                    } catch (IOException e) {
                        if (output != null) {
                            output.close();
                        }
                        assetInput.close();
                        return null;
                    }
                } catch (Exception e2) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using. A null from createShareIntent
     * passes through, so callers must check before startActivity.
     */
    private Intent createShareChooserIntent(int index) {
        if (this.shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    private String getPhotoAssetPath(int photoIndex) {
        String photoPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1577709409_78f2be99af_photo_files);
        if (photoIndex < 0 || photoIndex >= photoFiles.length) {
            return "";
        }
        String photoFilename = photoFiles[photoIndex];
        if (!"".equals(photoFilename)) {
            return "Photogallery_1577709409_78f2be99af/gallery_0" + "/" + photoFilename;
        }
        return photoPath;
    }

    /**
     * Chooses between two routes. Below GINGERBREAD, when WallpaperSupport.isSetAsSupported() is
     * false, the asset stream goes straight into WallpaperManager. Every other case goes through
     * launchSetAsIntent.
     */
    private void setAsWallpaper(int index) {
        if (this.wallpaperEnabled) {
            String assetPath;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isSetAsSupported()) {
                assetPath = getPhotoAssetPath(index);
                if (assetPath != "") {
                    try {
                        // Set before setStream so that the WALLPAPER_CHANGED broadcast caused by
                        // this write finds the flag true; a failed write resets it and shows a
                        // toast instead.
                        this.wallpaperPending = true;
                        InputStream assetInput = getResources().getAssets().open(assetPath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(assetInput);
                        } finally {
                            assetInput.close();
                        }
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            launchSetAsIntent(index);
        }
    }

    /**
     * Saves a copy of the image to Pictures, resolves its MediaStore content URI and opens an
     * ACTION_ATTACH_DATA chooser with read and write grants. If no activity can handle the chooser
     * and WallpaperSupport.hasFallback() is false, the asset is written to WallpaperManager
     * directly; otherwise WallpaperSupport.openFallback is used.
     */
    private void launchSetAsIntent(int index) {
        if (this.wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {
                // wallpaperEnabled is true inside this block, so the saved copy is always named
                // "wallpaper" plus a numeric suffix when needed.
                Uri imageUrl = saveImageToPictures(index, this.wallpaperEnabled);
                Uri imageUri = getImageContentUri(this, new File(imageUrl.getPath()));
                if (imageUri != null) {
                    Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setIntent.setDataAndType(imageUri, "image/*");
                    // Repeats the MIME type as a "mimeType" extra alongside the intent type set
                    // above.
                    setIntent.putExtra("mimeType", "image/*");
                    // Grants the receiving app read and write access to the content URI.
                    setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    setIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent intent = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Same direct WallpaperManager write as in setAsWallpaper, including
                        // setting wallpaperPending first and resetting it on failure.
                        if (!WallpaperSupport.hasFallback()) {
                            try {
                                if (assetPath != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        InputStream assetInput = getResources().getAssets().open(assetPath);
                                        WallpaperManager wm = WallpaperManager.getInstance(this);
                                        try {
                                            wm.setStream(assetInput);
                                        } finally {
                                            assetInput.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException e2) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e3) {
                                return;
                            }
                        }
                        // Reached only when a fallback exists.
                        WallpaperSupport.openFallback(this);
                    }
                }
            }
        }
    }

    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a drag both the page being left and its right neighbour are on screen, so both get
     * the current caption state. Dragging from page 3 toward 4 updates pages 3 and 4. On the last
     * page the neighbour index equals the count and is dropped by the range check.
     */
    public final void onPageScrolled(int indexAtStartOfScroll, float positionOffset, int offsetPixels) {
        updateFragmentCaption(indexAtStartOfScroll, this.captionsVisible, false);
        updateFragmentCaption(indexAtStartOfScroll + 1, this.captionsVisible, false);
    }

    /**
     * Applies the caption state to the newly selected page without forcing, after clearing the
     * pager's activeView.
     */
    public final void onPageSelected(int position) {
        this.viewPager.activeView = null;
        updateFragmentCaption(position, this.captionsVisible, false);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1577709409_78f2be99af_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each of the two unpinned detail styles for its pinned counterpart. For example,
     * UnpinnedNoImage becomes PinnedNoImage; any other style is returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int layoutStyleId = super.getDetailOverridesResId();
        if (layoutStyleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        if (layoutStyleId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return layoutStyleId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by group id, matching onCreateContextMenu: 1 requests the wallpaper flow and 3
     * opens the share chooser. Group 2 is consumed with no action, and any other group goes to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int currentPhotoIndex = this.viewPager.getCurrentItem();
        if (currentPhotoIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.wallpaperEnabled) {
                    requestWallpaperPermission();
                    break;
                }
                break;
            case 2:
                break;
            case 3:
                if (this.shareEnabled) {
                    Intent shareIntent = createShareChooserIntent(currentPhotoIndex);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1577709409_78f2be99af_activity_title);
        // Restores the caption state saved under "CaptionState", defaulting to true, or uses
        // captionsDefault on a fresh start. It runs before the adapter exists so that getItem
        // hands the right flag to new pages.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.captionPrefs = CaptionPrefs.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver only reacts while
        // wallpaperPending is true.
        registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // The page gap is 16 dp.
        this.viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        // Starts on the page given by the "index_position" extra without animation; a missing
        // extra falls back to defaultIndex (-1), which keeps page 0.
        if (this.useIntentPosition) {
            int selectedIndex;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                selectedIndex = extras.getInt("index_position", this.defaultIndex);
            } else {
                selectedIndex = this.defaultIndex;
            }
            if (selectedIndex != -1) {
                this.viewPager.setCurrentItem(selectedIndex, false);
            }
        }
        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Both items use item id 0, so onContextItemSelected must tell them apart by group id (1 for
     * wallpaper, 3 for share).
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the captions item when captionsDefault is false and the wallpaper item when
     * wallpapers are unsupported. Share is then added in code with the R.id.share id that
     * onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // Share is added in code, not in the menu resource. SHOW_AS_ACTION_ALWAYS keeps it
            // always on the toolbar.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Unregisters the receiver registered in onCreate, which keeps the two calls paired over the
     * activity's lifetime.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * Captions toggle: the current page is updated with force, and every other live page is
     * reached through the adapter's weak references and updated without force. Pages whose
     * fragment was destroyed or collected are skipped; they receive the flag from getItem when
     * rebuilt.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                this.captionsVisible = !this.captionsVisible;
                int currentIndex = this.viewPager.getCurrentItem();
                updateFragmentCaption(currentIndex, this.captionsVisible, true);
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = this.pagerAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        fragment = fragmentRef.get();
                    }
                    PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
                    if (!(i == currentIndex || viewerFragment == null)) {
                        viewerFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                return true;
            // No wallpaperEnabled check is needed here because onCreateOptionsMenu removes this
            // item when wallpapers are disabled.
            case R.id.set_as_wallpaper:
                requestWallpaperPermission();
                return true;
            case R.id.share:
                Intent shareIntent = createShareChooserIntent(this.viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Code 2 is the wallpaper storage request. A grant in the first result sets the current page
     * as wallpaper, and all other codes go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // A denial or an empty result, as after a cancelled request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(this.viewPager.getCurrentItem());
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Reads the same "CaptionState" key that onSaveInstanceState writes, with the same default of
     * true as onCreate.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the caption toggle so that onCreate and onRestoreInstanceState can bring it back
     * after recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Builds one PhotoViewerFragment per entry of the photo file array. fragmentRefs lets the
     * activity reach live pages without keeping them from being collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // Weak references to the instantiated pages, keyed by position
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clears the reference but keeps the map entry, so lookups for this position then get null
         * from get() and are skipped.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        /**
         * Re-reads the file array on each call; its length sets the number of pages and the range
         * accepted by updateFragmentCaption.
         */
        public final int getCount() {
            return Photogallery_1577709409_78f2be99af_Content.this.getResources().getStringArray(R.array.Photogallery_1577709409_78f2be99af_photo_files).length;
        }

        /**
         * Combines the file, title and caption arrays at the same index, so the title and caption
         * arrays must be at least as long as the file array. The current captionsVisible is passed
         * in so that newly built pages match the toggle.
         */
        public final Fragment getItem(int position) {
            Resources res = Photogallery_1577709409_78f2be99af_Content.this.getResources();
            if (res != null) {
                String[] fileNames = res.getStringArray(R.array.Photogallery_1577709409_78f2be99af_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Photogallery_1577709409_78f2be99af_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Photogallery_1577709409_78f2be99af_photo_captions);
                if (!(fileNames == null || photoTitles == null || photoCaptions == null)) {
                    return PhotoViewerFragment.newInstance("Photogallery_1577709409_78f2be99af/gallery_0/" + fileNames[position], photoTitles[position], photoCaptions[position], Photogallery_1577709409_78f2be99af_Content.this.captionsVisible, Photogallery_1577709409_78f2be99af_Content.this.captionPrefs);
                }
            }
            return null;
        }

        /**
         * The superclass returns the existing fragment for the position or creates one through
         * getItem; any older reference is cleared and replaced with one to the returned fragment.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }

    /**
     * Shows the success toast only when this activity started the change, then clears the flag so
     * that later wallpaper changes from elsewhere stay silent.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (Photogallery_1577709409_78f2be99af_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Photogallery_1577709409_78f2be99af_Content.this.wallpaperPending = false;
            }
        }
    }
}
