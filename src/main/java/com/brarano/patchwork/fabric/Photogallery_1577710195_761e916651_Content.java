/*
 * Shows a swipeable gallery of photos bundled as assets, one PhotoViewerFragment per page, with a
 * toolbar and a content ad. File names, titles and captions come from three parallel string
 * arrays, and each file name is prefixed with the gallery's asset folder. The options and context
 * menus can toggle captions on every live page or share the current photo. Sharing copies the
 * photo into internal storage and hands a provider URI to a chooser. Setting the wallpaper first
 * passes a storage permission check, then either exports the photo to the public Pictures folder
 * for a Set-as chooser or streams it straight to WallpaperManager. The wallpaperPending flag links
 * a direct write to the broadcast receiver that reports success.
 */
package com.brarano.patchwork.fabric;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

@SuppressWarnings("ALL")
public class Photogallery_1577710195_761e916651_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    int pendingIndex = -1;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * When true, onCreate jumps to the page given by the index_position intent extra.
     */
    private boolean applyIndexExtra = true;
    /**
     * False on devices that DeviceCapabilities reports as lacking wallpaper support; it hides the
     * wallpaper menu items and makes setWallpaper do nothing.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * The caption state for a fresh start; when false, the captions toggle is removed from the
     * options menu.
     */
    private boolean captionsDefault = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; it listens for wallpaper-changed
     * broadcasts.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Raised just before a direct WallpaperManager write and cleared by the receiver, so only a
     * change this activity started produces the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility shared by all pages; it is saved and restored under the CaptionState key.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Loaded in onCreate and passed to every page fragment the adapter creates.
     */
    private CaptionPrefs photoSettings = null;

    private static AndromoActivity.NavigationHelper navigationChecker = new AndromoActivity.NavigationHelper();

    /**
     * Kept for the rationale dialog's callback; it is set to 2 to match the case in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    private Uri exportPhoto(int position, boolean isWallpaper) {
        Uri resultUri = null;
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri sourceUri = Uri.parse(photoPath);
            if (sourceUri != null) {
                String photoName = sourceUri.getLastPathSegment();
                String fileExt = photoName.substring(photoName.lastIndexOf("."));
                if (isWallpaper) {
                    if (photoName == null || "".equals(photoName)) {
                        photoName = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileExt = photoName.substring(photoName.lastIndexOf("."));
                        photoName = "wallpaper";
                    }
                } else {
                    if (photoName == null || "".equals(photoName)) {
                        photoName = "image";
                        fileExt = ".jpg";
                    }
                }
                File destFolder;
                // getExternalStoragePublicDirectory exists only from Froyo on, so on older
                // releases the Pictures path is built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Patchwork Fabric Ornament");
                } else {
                    destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Patchwork Fabric Ornament");
                }
                if (!destFolder.exists()) {
                    destFolder.mkdirs();
                }
                String filePath = destFolder.getAbsolutePath();
                if (filePath != null) {
                    // Picks the first name not yet on disk, so earlier exports are not
                    // overwritten.
                    filePath = uniqueFilePath(filePath, photoName, fileExt);
                }
                File destFile = null;
                if (filePath != null) {
                    resultUri = Uri.parse(filePath);
                    if (resultUri != null) {
                        destFile = new File(resultUri.getPath());
                    }
                }
                if (destFile != null) {
                    try {
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(assetFd, destFile);
                        // Asks the media scanner to index the new file so that it shows up in the
                        // media store that getMediaUri queries.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial copy is dropped, so getMediaUri finds no file to offer.
                        destFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return resultUri;
    }

    /**
     * Looks up the media store row whose DATA column equals the file's absolute path and builds
     * its content URI from the row's _ID. If no row exists yet, it inserts one for a file that is
     * on disk, so the Set-as chooser still gets a content URI. A missing file yields null.
     */
    private static Uri getMediaUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        String[] projection = new String[] {MediaStore.Images.Media._ID};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(idColumn);
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    private static String uniqueFilePath(String folderPath, String fileName, String fileExt) {
        int suffixNumber = 0;
        File testFile = new File(folderPath, fileName + fileExt);
        while (testFile.exists()) {
            suffixNumber++;
            testFile = new File(folderPath, fileName + suffixNumber + fileExt);
        }
        return "file://" + folderPath + File.separator + testFile.getName();
    }

    /**
     * Sets the wallpaper for the current page once WRITE_EXTERNAL_STORAGE is granted. Otherwise it
     * shows a rationale dialog first when the system asks for one, or requests the permission
     * directly. The result arrives in onRequestPermissionsResult under code 2, which resumes with
     * setWallpaper.
     */
    private void ensureStoragePermission() {
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(permissionRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button shares this listener, so only OK leads to the
                        // permission request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1577710195_761e916651_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            int position = viewPager.getCurrentItem();
            setWallpaper(position);
        }
    }

    /**
     * instantiateItem returns the existing fragment for the position or builds one, and the
     * caption state is applied to it. Positions out of range are ignored, which lets
     * onPageScrolled pass position + 1 on the last page.
     */
    private void refreshFragment(int position, boolean showCaptions, boolean startAnimation) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, startAnimation);
            }
        }
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1. Both streams are closed in
     * finally, and a close failure is rethrown too; exportPhoto handles either error by deleting
     * the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File destFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] data = new byte[8192];
            int endOfStream = -1;
            is = new BufferedInputStream(assetFd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            for (;;) {
                int read = is.read(data);
                if (read == endOfStream)
                    break;
                os.write(data, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument.
     */
    private void showPermissionRationale(String rationaleMessage, DialogInterface.OnClickListener clickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationaleMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .create()
            .show();
    }

    /**
     * Builds an ACTION_SEND intent for the photo at position. The asset is first copied into the
     * app's internal files directory, named by the current time in milliseconds plus the asset's
     * extension. Other apps can read that copy only through the FileProvider URI and the read
     * grant. A failure during the copy closes the streams and returns null.
     */
    private Intent buildShareIntent(int position) {
        if (shareEnabled) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                String fileExt = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + fileExt;
                File file = new File(getFilesDir(), fileName);
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    inputStream = getAssets().open(photoPath);
                    int size = 0;
                    byte[] buffer = new byte[1024];
                    fileOutputStream = new FileOutputStream(file);
                    while ((size = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    // The authority is the package name plus .provider, and it must match a
                    // FileProvider authority declared for the app.
                    Uri outputUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
                    return shareIntent;
                } catch (Exception e) {
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException closeError) {}
                }
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled share_using. It returns null when sharing is off
     * or the copy failed, so callers check for null before starting it.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                String chooserTitle = getString(R.string.share_using);
                return Intent.createChooser(shareIntent, chooserTitle);
            }
        }
        return null;
    }

    /**
     * Maps a page position to its photo's asset path. A position outside the array, or one with an
     * empty entry, gives the empty string, and callers test for that before using the path.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1577710195_761e916651_photo_files);
        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            return "Photogallery_1577710195_761e916651/gallery_3/" + photoFiles[position];
        }
        return "";
    }

    /**
     * On Gingerbread and later, or where WallpaperSupport allows Set-as, it hands off to the
     * chooser. Otherwise it streams the asset straight into WallpaperManager. The pending flag is
     * raised before the write so the wallpaper-changed broadcast can show the success toast, and
     * it is lowered again if the write fails.
     */
    private void setWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isSetAsSupported()) {
                setWallpaperViaIntent(position);
            } else {
                String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					try {
						wallpaperPending = true;
						InputStream wallpaperIs = getResources().getAssets().open(photoPath);
						try {
							WallpaperManager.getInstance(this).setStream(wallpaperIs);
						} finally {
							wallpaperIs.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
            }
        }
    }

    /**
     * Exports the photo to a public file, resolves a media store content URI for it, and offers it
     * through an ACTION_ATTACH_DATA chooser with read and write grants. Passing wallpaperEnabled
     * as the isWallpaper flag gives the exported file the wallpaper base name. If no activity can
     * take the chooser, WallpaperSupport's fallback screen opens when one exists.
     */
    private void setWallpaperViaIntent(int position) {
        if (wallpaperEnabled) {
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                Uri wallpaperUri = exportPhoto(position, wallpaperEnabled);
                File wallpaperFile = new File(wallpaperUri.getPath());
                Uri mediaUri = getMediaUri(this, wallpaperFile);
                // A null media URI, for example after a failed export deleted the file, ends the
                // action without a message.
                if (mediaUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(mediaUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String selectorTitle = getString(R.string.set_as_chooser_title);
                    Intent selectorIntent = Intent.createChooser(wallpaperIntent, selectorTitle);
                    selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(selectorIntent);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.openFallback(this);
                        } else {
                            // No app handles the chooser: set the wallpaper directly
                            try {
								if (photoPath != "") {
									try {
										wallpaperPending = true;
										InputStream wallpaperIs = getResources().getAssets().open(photoPath);
										try {
											WallpaperManager.getInstance(this).setStream(wallpaperIs);
										} finally {
											wallpaperIs.close();
										}
										getActivityTitleForAnalytics();
									} catch (IOException e2) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e3) {}
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While dragging, the left page (position) and the page coming in on the right both get the
     * current caption state. A page that was off screen when captions were toggled therefore shows
     * the right state as it slides in.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView, then applies the caption state to the newly selected
        // page.
        viewPager.activeView = null;
        refreshFragment(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1577710195_761e916651_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts; any other style passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group ids set in onCreateContextMenu: group 1 sets the wallpaper through
     * the permission check, and group 3 shares the current page. Group 2 is consumed with no
     * action, and other groups go to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Restores the caption state, loads the caption settings, registers the wallpaper receiver and
     * wires the pager to its adapter and to this listener. The settings are loaded before the
     * adapter exists because getItem passes them to each fragment it creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Photogallery_1577710195_761e916651_activity_title);
        // A saved state wins over the default, and a saved bundle that lacks the key reads as
        // true.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        photoSettings = CaptionPrefs.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // This is 16 dp. For example, at density 2.0 the page margin is 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        this.viewPager.setPageMargin(pageMargin);
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        if (this.applyIndexExtra) {
            Bundle args = getIntent().getExtras();
            // -1 means no index extra, so the pager stays on its first page; a real index is
            // applied without animation.
            int pageIndex = -1;
            if (args != null) {
                pageIndex = args.getInt("index_position", -1);
            }
            if (pageIndex != -1) {
                this.viewPager.setCurrentItem(pageIndex, false);
            }
        }
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAd, AdConfig.CONTENT);
    }

    /**
     * Only the enabled features get items; their group ids, 1 and 3, are what
     * onContextItemSelected dispatches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the captions and wallpaper items when those features are off, then adds a share item
     * shown in the toolbar with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (! captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (! wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            String shareTitle = getString(R.string.options_menu_share);
            MenuItem shareItem = menu.add(0, R.id.share, 0, shareTitle);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad into the same layout as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAd, AdConfig.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Toggling captions animates the change on the current page and updates every other live
     * fragment without animation. Pages the adapter has not built yet pick up captionsVisible when
     * getItem creates them.
     */
    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
				captionsVisible = ! captionsVisible;
                int currentPage = viewPager.getCurrentItem();
                refreshFragment(currentPage, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // An entry may be missing or its WeakReference may be cleared, so get can
                    // return null; those pages are skipped.
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    PhotoViewerFragment photoFragment = null;
                    if (fragmentRef != null) {
                        photoFragment = (PhotoViewerFragment) fragmentRef.get();
                    }
                    if (i != currentPage && photoFragment != null) {
                        photoFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;
            case R.id.share:
            {
                Intent shareIntent = createShareChooser(this.viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Code 2 matches the storage request from ensureStoragePermission. On a grant the wallpaper is
     * set for the page showing now, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = viewPager.getCurrentItem();
                    setWallpaper(position);
                }
                return;
            }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Uses the same CaptionState key and true default as onCreate.
            captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores captionsVisible under CaptionState for onCreate and onRestoreInstanceState to
        // read back.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsVisible);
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
        // photo_main must hold the pager and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Shows the success toast only for a change this activity started, then clears the flag so
     * later changes stay silent.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Builds one fragment per photo from the three parallel arrays and keeps a weak reference to
     * each live fragment by position. onOptionsItemSelected uses these references to reach pages
     * that are off screen without keeping them from being collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference drops a destroyed page from the caption loop in
            // onOptionsItemSelected.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count follows the file array; getItem indexes the title and caption arrays
            // with the same i, so they need at least as many entries.
            return Photogallery_1577710195_761e916651_Content.this.getResources().getStringArray(R.array.Photogallery_1577710195_761e916651_photo_files).length;
        }

        @Override
        public final Fragment getItem(int i) {
            Resources resources = Photogallery_1577710195_761e916651_Content.this.getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Photogallery_1577710195_761e916651_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Photogallery_1577710195_761e916651_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Photogallery_1577710195_761e916651_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    return PhotoViewerFragment.newInstance("Photogallery_1577710195_761e916651/gallery_3/" + photoFiles[i], photoTitles[i], photoCaptions[i],
                    		captionsVisible, photoSettings);
                }
            }
            return null;
        }

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the existing fragment for the position or one from getItem. Any old
            // reference is cleared and replaced, so the map points at the instance now in use.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
            }
            return object;
        }
    }
}
