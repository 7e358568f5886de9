/*
 * An activity that pages through a fixed list of bundled photo assets in a ViewPager, with one
 * PhotoViewerFragment per page showing the photo, its title and its caption. From the options menu
 * or a context menu the user can toggle captions, share the current photo or set it as wallpaper.
 * Caption visibility lives in captionsVisible, is saved under "CaptionState" across recreation,
 * and reaches fragments through applyCaptionState and the adapter's weak fragment map. Sharing
 * copies the asset into app-private storage and hands out a provider URI. Wallpaper first checks
 * write-storage permission, then either streams the asset to WallpaperManager or copies it to
 * public Pictures, registers it with MediaStore and opens a "set as" chooser.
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

public class Photogallery_1577710535_5b9e5adafc_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    // Context menu groups and item ids
    private static final int CONTEXT_WALLPAPER = 1;
    private static final int CONTEXT_SET_AS = 2;
    private static final int CONTEXT_SHARE = 3;
    /**
     * Both item ids are 0, so context menu entries are told apart only by their group id, which
     * onContextItemSelected switches on.
     */
    private static final int CONTEXT_ITEM_ID_WALLPAPER = 0;
    private static final int CONTEXT_ITEM_ID_SHARE = 0;

    /**
     * Created in onCreate, so it is null before that; it is used by the caption, scroll and menu
     * handlers.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    
    int lastIndex = -1;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * When true, onCreate jumps the pager to the "index_position" extra of the launching intent.
     */
    private boolean restoreIndexFromIntent = true;
    /**
     * Fixed when the activity is constructed; gates the wallpaper menu entries and both wallpaper
     * paths.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Set to 2 before a permission request; onRequestPermissionsResult matches the same value to
     * run applyWallpaper.
     */
    private int permissionRequestCode;

    private boolean captionsByDefault = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
     * so the success toast appears only for wallpaper changes this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * Starts from captionsByDefault, then is overwritten from saved state in onCreate and
     * onRestoreInstanceState.
     */
    private boolean captionsVisible = captionsByDefault;

    /**
     * Filled in onCreate before the adapter exists and passed to every fragment that getItem
     * creates.
     */
    private CaptionPrefs photoStateStore = null;

    
    /**
     * Has three outcomes: with the permission granted it sets the current page as wallpaper at
     * once; when a rationale is due it shows a dialog whose OK button requests the permission;
     * otherwise it requests the permission directly. In the request cases the wallpaper is applied
     * later from onRequestPermissionsResult. The dialog's Cancel button shares the listener but
     * does nothing, because the listener acts only on BUTTON_POSITIVE.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(
                                            Photogallery_1577710535_5b9e5adafc_Content.this,
                                            new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    // Copies the photo asset into the public pictures folder and returns its file URI.
    private Uri copyAssetToPictures(int index, boolean isWallpaper) {
        // The path is empty when the index is out of range or its entry is blank.
        String assetPath = getPhotoAssetPath(index);
        Uri fileUri = null;
        File targetFile = null;
        if (assetPath != "") {
            fileUri = Uri.parse(assetPath);
            if (fileUri != null) {
                String name = null;
                String extension = null;
                // The extension keeps its dot: a segment "rose.png" gives ".png".
                name = fileUri.getLastPathSegment();
                extension = name.substring(name.lastIndexOf("."));
                // Wallpaper copies are renamed "wallpaper" with the original extension, so
                // "rose.png" becomes "wallpaper.png", or "wallpaper1.png" once buildUniqueFileUrl
                // finds that name taken.
                if (isWallpaper) {
                    if (name != null && !"".equals(name)) {
                        extension = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (name == null || "".equals(name)) {
                    name = "image";
                    extension = ".jpg";
                }
                File imagesDirectory = null;
                // getExternalStoragePublicDirectory exists only from Froyo on, so older releases
                // build the Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    imagesDirectory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Patchwork Fabric Ornament");
                } else {
                    imagesDirectory = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Patchwork Fabric Ornament");
                }
                // Creates the folder and any missing parents on first use.
                if (!imagesDirectory.exists()) {
                    imagesDirectory.mkdirs();
                }
                String targetUrl = imagesDirectory.getAbsolutePath();
                if (targetUrl != null) {
                    targetUrl = buildUniqueFileUrl(targetUrl, name, extension);
                }
                if (targetUrl != null) {
                    fileUri = Uri.parse(targetUrl);
                    if (fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (targetFile != null) {
                    try {
                        // openFd works only on assets stored uncompressed; a compressed asset
                        // throws an IOException and lands in the catch below.
                        copyDescriptorToFile(getResources().getAssets().openFd(assetPath), targetFile);
                        // Asks the media scanner to index the new file so gallery apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial copy is dropped, so findOrInsertMediaUri finds no file to offer.
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
        // Null when the asset path is empty or no target URL was built; after a failed copy the
        // target URI is still returned.
        return fileUri;
    }

    /**
     * Streams the descriptor's content into the file in 8 KB chunks until read returns -1. Both
     * streams are closed in the finally block, and any IOException is printed and rethrown to the
     * caller.
     */
    private static void copyDescriptorToFile(AssetFileDescriptor descriptor, File file) throws
            IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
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
     * Looks up a MediaStore image row whose DATA column equals the file's absolute path and
     * returns its content URI, for example EXTERNAL_CONTENT_URI plus "/42" for id 42. With no
     * match it inserts a row holding only the path if the file exists, returning whatever insert
     * gives; for a missing file it returns null. The cursor is closed on both branches.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { absolutePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DATA, absolutePath);
            return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues);
        } else {
            return null;
        }
    }

    private static String buildUniqueFileUrl(String directory, String baseName, String extension) {
        String name = baseName + extension;
        File file = new File(directory, name);
        int index = 0;
        while (file.exists()) {
            index++;
            name = baseName + index + extension;
            file = new File(directory, name);
        }
        return "file://" + directory + File.separator + name;
    }


    /**
     * ACTION_WALLPAPER_CHANGED fires for any wallpaper change, so the receiver relies on the outer
     * wallpaperPending flag to toast only for changes this activity made, then clears the flag.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` argument.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * The bounds check drops out-of-range positions such as position + 1 on the last page.
     * instantiateItem returns the page's fragment, creating one through getItem if the adapter
     * holds none, and the override below records it in fragmentRefs.
     */
    private void applyCaptionState(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(
                    pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    
    /**
     * Copies the asset into getFilesDir under the current millisecond time plus the asset's
     * extension, so repeated shares write separate files. It then wraps the file in a provider URI
     * under the authority "<package>.provider" and grants read access to the receiving app.
     * Returns null when sharing is off, the path is empty, or any step throws; the streams are
     * closed quietly before that null return.
     */
    private Intent createShareIntent(int position) {
        if (shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String shareAssetPath = getPhotoAssetPath(position);
            if (shareAssetPath != "") {
                String photoType = shareAssetPath.substring(shareAssetPath.lastIndexOf("."));
                File photoFile = new File(getFilesDir(), System.currentTimeMillis() + photoType);
                InputStream photoInput = null;
                FileOutputStream photoOutput = null;
                try {
                    photoInput = getAssets().open(shareAssetPath);
                    byte[] photoBuffer = new byte[1024];
                    photoOutput = new FileOutputStream(photoFile);
                    while (true) {
                        int bufferLength = photoInput.read(photoBuffer, 0, photoBuffer.length);
                        // read returns -1 at the end of the stream; stopping on 0 as well also
                        // ends the loop if an empty read ever occurs.
                        if (bufferLength <= 0) {
                            break;
                        }
                        photoOutput.write(photoBuffer, 0, bufferLength);
                    }
                    photoOutput.close();
                    photoInput.close();
                    Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName()+".provider", photoFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    return intent;
                } catch (Exception e) {
                    try {
                        if (photoOutput != null) {
                            photoOutput.close();
                        }
                        if (photoInput != null) {
                            photoInput.close();
                        }
                    } catch (IOException closeError) {
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A null share intent passes through as null, so callers skip startActivity.
     */
    private Intent createShareChooser(int position) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    
    private String getPhotoAssetPath(int index) {
    	String assetPath = "";
    	String[] imageFileList = getResources().getStringArray(R.array.Photogallery_1577710535_5b9e5adafc_photo_files);
    	if (index >= 0 && index < imageFileList.length) {
	    	String imageFile = imageFileList[index];
	    	if (!"".equals(imageFile)) {
	    		assetPath = "Photogallery_1577710535_5b9e5adafc/gallery_6/" + imageFile;
	    	}
    	}
		return assetPath;
    }

    
    /**
     * Pairs with the registerReceiver call in onCreate; without it the receiver would outlive the
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }


    
    /**
     * During a drag the page at position and the next one can both be on screen, so both get the
     * current caption state without animation.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    
    @Override
    public final void onPageScrollStateChanged(int state) {
    }


    
    @Override
    public final void onPageSelected(int position) {
        // Once a page is selected, the pager's active view is cleared before the caption state is
        // applied.
        pager.activeView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1577710535_5b9e5adafc_activity_title);
    }

    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    
    /**
     * Swaps the two unpinned detail themes for their pinned counterparts and leaves any other
     * theme unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
    	int theme = super.getDetailOverridesResId();
    	if (theme == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
    		theme = R.style.DetailOverrides_PinnedWithBackgroundImage;
    	} else if (theme == R.style.DetailOverrides_UnpinnedNoImage) {
    		theme = R.style.DetailOverrides_PinnedNoImage;
    	}
    	return theme;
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
        return navigationHelper.isParentReachable(this, "material");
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
     * Dispatches on group id because both item ids are 0. Wallpaper and share consume the event
     * even when disabled, and the set-as group is consumed without action; unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_WALLPAPER:
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                        break;
                    }
                    break;
                case CONTEXT_SET_AS:
                    break;
                case CONTEXT_SHARE:
                    if (shareEnabled) {
                        Intent shareChooser = createShareChooser(position);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                        break;
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    
    /**
     * The caption flag and photoStateStore are set before the adapter is attached, because getItem
     * passes both into each new fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1577710535_5b9e5adafc_activity_title);
        // A saved bundle without the key defaults to visible captions.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(
                "CaptionState", true) : captionsByDefault;
        photoStateStore = CaptionPrefs.getInstance(this);
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, wallpaperFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts a 16 dp gap between pages into pixels, for example 32 px at density 2.0.
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(spacing);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        if (restoreIndexFromIntent) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            // With no extra, the index stays -1 and the pager keeps its first page; otherwise it
            // jumps there without a scroll animation.
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }
        
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);
        
    }

    
    /**
     * Adds entries only for enabled features, each under the group id that onContextItemSelected
     * dispatches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            contextMenu.add(CONTEXT_WALLPAPER, CONTEXT_ITEM_ID_WALLPAPER, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(CONTEXT_SHARE, CONTEXT_ITEM_ID_SHARE, 0, R.string.photo_context_menu_share);
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The captions entry is removed when captions are off by default, and the wallpaper entry
        // when the device does not support wallpaper. Share is added in code, always shown as an
        // action with the share icon.
        getMenuInflater().inflate(com.brarano.patchwork.fabric.R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsByDefault) {
            menu.removeItem(com.brarano.patchwork.fabric.R.id.captions);
            }
            if (!wallpaperEnabled) {
        menu.removeItem(com.brarano.patchwork.fabric.R.id.set_as_wallpaper);
            }
        }
    
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.add(0, com.brarano.patchwork.fabric.R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }    
            }
        }
    

        return super.onCreateOptionsMenu(menu);
    }

    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.CONTENT);
        
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.brarano.patchwork.fabric.R.id.captions:
                // Every toggle flips the single shared flag, and new fragments from getItem pick
                // it up as well.
                captionsVisible = !captionsVisible;
                // Only the current page animates the change. Other live pages just take the new
                // state.
                int currentItem = pager.getCurrentItem();
                applyCaptionState(currentItem, captionsVisible, true);
                
                // Positions with no entry or a cleared weak reference give a null fragment and are
                // skipped.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                	PhotoViewerFragment viewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && viewerFragment != null) {
                    	viewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            case com.brarano.patchwork.fabric.R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            case com.brarano.patchwork.fabric.R.id.share:
                // A null chooser means the share copy failed, and nothing is started.
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    
    @Override
    public void onPause() {
        super.onPause();
    }

    
    /**
     * Only request code 2 is handled here, applying the wallpaper once the first result is a
     * grant. A denial or an empty result array, as with a cancelled request, does nothing; other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key defaults to visible captions, matching onCreate.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    
    @Override
    public void onResume() {
        super.onResume();
    }

    
    /**
     * Saves the caption flag under "CaptionState", the key that onCreate and
     * onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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
        setContentView(com.brarano.patchwork.fabric.R.layout.photo_main);
    }

    
    /**
     * Writes the asset straight to WallpaperManager only before Gingerbread and when
     * WallpaperSupport reports no set-as support; in every other case it uses the chooser path.
     * wallpaperPending is raised before the write so the change broadcast shows the success toast,
     * and an IOException lowers it and shows a failure toast.
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isSetAsSupported()) {
                String photoAssetPath = getPhotoAssetPath(position);
                if (photoAssetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream photoInput = getResources().getAssets().open(photoAssetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(photoInput);
                        } finally {
                            photoInput.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                setAsWallpaperViaChooser(position);
            }
        }
    }

    
    /**
     * Copies the asset into public Pictures under a "wallpaper" name, since wallpaperEnabled is
     * true here, and resolves it to a MediaStore content URI. It then offers that URI through an
     * ACTION_ATTACH_DATA chooser with read and write grants and NEW_TASK set.
     */
    private void setAsWallpaperViaChooser(int position) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
            	Uri fileUri = copyAssetToPictures(position, wallpaperEnabled);
                Uri mediaUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
					} catch (ActivityNotFoundException ex0) {
						// When no activity can take the chooser, a WallpaperSupport fallback is
						// used if one exists; otherwise the asset is streamed to WallpaperManager
						// as in applyWallpaper.
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.openFallback(this);
		                    return;
						}
			            try {
			                if (assetPath != "") {
			                    try {
			                        wallpaperPending = true;
			                        InputStream photoInput = getResources().getAssets().open(assetPath);
			                        try {
			                            WallpaperManager.getInstance(this).setStream(photoInput);
			                        } finally {
			                            photoInput.close();
			                        }
			                        getActivityTitleForAnalytics();
			                    } catch (IOException ex) {
			                        wallpaperPending = false;
			                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
			                                .show();
			                    }
			                }
			            } catch (NullPointerException e) {
			            }
					}
                }
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen page fragments and keeps only their saved
     * state. fragmentRefs maps each position to its live fragment through weak references, so the
     * map never keeps a destroyed fragment alive.
     */
    public final class PhotoPagerAdapter
            extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The cleared reference stays in the map with a null referent, which the caption toggle
         * loop treats as absent.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * The count is the length of the photo_files array, read from resources on each call.
         */
        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array
                    .Photogallery_1577710535_5b9e5adafc_photo_files).length;
        }


        /**
         * Builds the fragment from the files, titles and captions arrays at the same index, so the
         * titles and captions arrays must be at least as long as the files array. The current
         * caption flag is passed in so new pages match what the user last chose.
         */
        @Override
        public final Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] fileArray = resources.getStringArray(R.array
                        .Photogallery_1577710535_5b9e5adafc_photo_files);
                String[] titleArray = resources.getStringArray(R.array
                        .Photogallery_1577710535_5b9e5adafc_photo_titles);
                String[] captionArray = resources.getStringArray(R.array
                        .Photogallery_1577710535_5b9e5adafc_photo_captions);
                if (!(fileArray == null || titleArray == null || captionArray == null)) {
                    return PhotoViewerFragment.newInstance("Photogallery_1577710535_5b9e5adafc/gallery_6/" +
                            fileArray[position], titleArray[position], captionArray[position],
                            captionsVisible, photoStateStore);
                }
            }
            return null;
        }

        /**
         * Whether the fragment is reused or new, it replaces any earlier reference stored for this
         * position.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return fragment;
        }

    }
}
