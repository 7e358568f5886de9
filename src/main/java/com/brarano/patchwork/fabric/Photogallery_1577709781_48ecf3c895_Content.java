/*
 * Shows a swipeable gallery of photos that ship as assets, listed by a string-array resource, with
 * one PhotoViewerFragment per page built by PhotoPagerAdapter. Caption visibility is one
 * activity-wide flag: it is pushed to fragments as pages scroll or are selected, flipped from the
 * options menu, and kept across recreation under "CaptionState". Sharing copies the current asset
 * into internal storage and offers it through a FileProvider URI. Setting a wallpaper first checks
 * WRITE_EXTERNAL_STORAGE, then either copies the image into public Pictures and opens a "set as"
 * chooser, or writes it straight to WallpaperManager. A receiver registered in onCreate and
 * unregistered in onDestroy toasts success for the direct write.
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

public class Photogallery_1577709781_48ecf3c895_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    int selectedIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = true;
    /**
     * Decided once per instance from device capability; it gates the wallpaper menu entries,
     * setWallpaper and launchSetAsIntent.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Starting caption state when nothing was saved; when false, the captions toggle is also
     * removed from the options menu.
     */
    private boolean captionsEnabledByDefault = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Raised just before a direct WallpaperManager write and lowered on failure or by the receiver
     * once it has shown the success toast, so a wallpaper-changed broadcast only toasts while such
     * a write is outstanding.
     */
    private boolean wallpaperChangePending = false;
    /**
     * The single caption state shared by every page; onCreate and onRestoreInstanceState overwrite
     * this initial value.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    private CaptionPrefs captionPrefs = null;
    /**
     * Static, so one helper serves every instance; it only answers isParentReachable.
     */
    private static final AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Set to 2 before a rationale-driven request; onRequestPermissionsResult matches the literal
     * 2.
     */
    private int permissionRequestCode;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1577709781_48ecf3c895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Turns the base class's unpinned detail styles into their pinned counterparts, e.g.
     * UnpinnedNoImage becomes PinnedNoImage; any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private Uri saveImageToGallery(int selectedIndex, boolean wallpaper) {
        String src = getAssetPath(selectedIndex);
        if (src != "") {
            Uri fileUri = Uri.parse(src);
            if (fileUri != null) {
                String fileName = fileUri.getLastPathSegment();
                // The extension keeps its leading dot, e.g. ".jpg", because uniqueFileUri appends
                // it directly after the name.
                String extension = fileName.substring(fileName.lastIndexOf("."));
                
                if (wallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
                
                File saveTo;
                // API 8 and later ask the platform for the public Pictures folder; older builds
                // assemble the same path from the storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    saveTo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Patchwork Fabric Ornament");
                } else {
                    saveTo = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Patchwork Fabric Ornament");
                }
                
                // Creates the whole folder chain on the first save.
                if (!saveTo.exists()) {
                    saveTo.mkdirs();
                }
                
                String target = saveTo.getAbsolutePath();
                String outputUri = null;
                if (target != null) {
                    outputUri = uniqueFileUri(target, fileName, extension);
                }
                
                Uri copyTo = null;
                File copyToFile = null;
                if (outputUri != null) {
                    copyTo = Uri.parse(outputUri);
                    if (copyTo != null) {
                        copyToFile = new File(copyTo.getPath());
                    }
                }
                
                if (copyToFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; a
                        // compressed asset throws here and takes the catch path.
                        copyAsset(getResources().getAssets().openFd(src), copyToFile);
                        
                        // Asks the media scanner to index the new file so it shows in gallery apps
                        // and can get a MediaStore row.
                        Intent addToMediaStoreIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyTo);
                        sendBroadcast(addToMediaStoreIntent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // The partial copy is dropped, so findOrInsertMediaUri finds no file to offer.
                        copyToFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                
                return copyTo;
            }
        }
        return null;
    }

    /**
     * Maps a file to a MediaStore content URI. It first looks for an existing row whose DATA
     * column equals the absolute path and returns EXTERNAL_CONTENT_URI/<id>. With no row but an
     * existing file, it inserts a row holding only the path and returns what insert gives back. It
     * returns null when the file is gone.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();

        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                , new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            final int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            // The id is read as an int and appended as text, e.g. id 42 gives .../images/media/42.
            final int id = cursor.getInt(idx);
            cursor.close();

            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        // A cursor with no rows is closed here before the insert branch.
        if (cursor != null) {
            cursor.close();
        }
        
        if (file.exists()) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    
        return null;
    }

    private static String uniqueFileUri(String parent, String name, String suffix) {
        String fileName = name + suffix;
        File proposed = new File(parent, fileName);
        int unique = 0;
        while (proposed.exists()) {
            ++unique;
            fileName = name + unique + suffix;
            proposed = new File(parent, fileName);
        }
        return "file://" + parent + File.separator + fileName;
    }

    /**
     * With permission already granted it sets the current page's wallpaper at once; otherwise it
     * shows a rationale dialog when the platform asks for one, or requests directly. A grant
     * arrives in onRequestPermissionsResult, which uses the page current at that time.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(viewPager.getCurrentItem());
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // The same listener serves every button of the rationale dialog, so
                            // only the positive one goes on to request.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Photogallery_1577709781_48ecf3c895_Content.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
    }

    /**
     * Pushes caption visibility to the fragment at a position, skipping positions outside the
     * adapter's range. instantiateItem returns the adapter's existing fragment for that position
     * or makes one, and the cast relies on every page being a PhotoViewerFragment.
     */
    private void updateFragment(int position, boolean visible, boolean animate) {
        PhotoViewerFragment fragment;
        if (position >= 0 && position < pagerAdapter.getCount()) {
            Object object = pagerAdapter.instantiateItem(viewPager, position);
            if (object != null) {
                fragment = (PhotoViewerFragment) object;
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
        // While dragging, the page at position and the one after it can both be on screen, so both
        // get the current state without animation; past the last page the range check skips the
        // call.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // The pager's activeView is cleared before the newly selected page is updated.
        viewPager.activeView = null;
        updateFragment(position, captionsVisible, false);
    }

    /**
     * Streams an asset into a file through an 8 KB buffer. Read or write failures are printed and
     * rethrown to the caller after both streams are closed in the finally block.
     */
    private static void copyAsset(AssetFileDescriptor source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        
        try {
            byte[] buf = new byte[8192];
            input = new BufferedInputStream(source.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(dest));
            
            int len;
            while((len = input.read(buf)) != -1) {
            	output.write(buf, 0, len);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (input != null) {
                	input.close();
                }
                if (output != null) {
                	output.close();
                }
            } catch (IOException ex2) {
                ex2.printStackTrace();
                throw ex2;
            }
        }
    }

    /**
     * One listener is attached to both buttons, so it must check which button fired.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener ok) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, ok)
            .setNegativeButton(android.R.string.cancel, ok);
        builder.create().show();
    }

    /**
     * Builds an ACTION_SEND intent for the photo at position, or null when sharing is off, the
     * index has no asset, or any step fails. The asset is copied into internal files under a
     * millisecond-timestamp name, e.g. "12345.jpg", then exposed through a FileProvider URI with
     * read permission granted.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            File file;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String assetPath = getAssetPath(position);
            if (assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                // A fresh timestamp name per share keeps a new copy from overwriting one another
                // app may still be reading.
                String fileName = System.currentTimeMillis() + extension;
                file = new File(getFilesDir(), fileName);
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    out = new FileOutputStream(file);
                    int read = in.read(buffer, 0, buffer.length);
                    // Copies until read reports no more bytes.
                    while (read > 0) {
                        out.write(buffer, 0, read);
                        read = in.read(buffer, 0, buffer.length);
                    }
                    out.close();
                    in.close();
                    
                    // The provider authority is the package name plus ".provider"; getUriForFile
                    // resolves the file against the provider registered under that authority.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception ex) {
                    // Any failure in copying or URI creation drops the intent, so callers see null
                    // and start nothing.
                    shareIntent = null;
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException closeEx) {
                    }
                }
            } else {
                shareIntent = null;
            }
        }
        return shareIntent;
    }

    /**
     * Wraps the share intent in a titled chooser; returns null when sharing is off or the intent
     * could not be built, and both callers check for null before starting it.
     */
    private Intent createShareChooser(int position) {
        Intent shareChooser = null;
        if (shareEnabled) {
            Intent intent = createShareIntent(position);
            if (intent != null) {
                shareChooser = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return shareChooser;
    }

    /**
     * Maps a page index to its asset path under the gallery's asset folder, e.g. entry "a.jpg"
     * gives ".../gallery_1/a.jpg". An index out of range or an empty entry yields the empty
     * string, which callers test for.
     */
    private String getAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1577709781_48ecf3c895_photo_files);
        if ((position >= 0) && (position < photoFiles.length) && !"".equals(photoFiles[position])) {
            return "Photogallery_1577709781_48ecf3c895/gallery_1/" + photoFiles[position];
        }
        return "";
    }

    private void setWallpaper(int selectedIndex) {
        String assetPath;
        if (wallpaperEnabled) {
            // API 9 and later, or devices that report "set as" support, go through the chooser;
            // the rest write the image straight to WallpaperManager.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) || (WallpaperSupport.isSetAsSupported())) {
                launchSetAsIntent(selectedIndex);
            } else {
                assetPath = getAssetPath(selectedIndex);
                if (assetPath != "") {
                    try {
                        // Raised before the write so the wallpaper-changed broadcast that follows
                        // finds it set and shows the success toast.
                        wallpaperChangePending = true;
                        InputStream fileStream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(fileStream);
                        } finally {
                            // The asset stream is closed whether or not setStream succeeds.
                            fileStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Inner receiver for wallpaper-changed broadcasts; it shares wallpaperChangePending with the
     * activity and toasts only while that flag is set.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        public final void onReceive(Context c, Intent i) {
            if (wallpaperChangePending) {
                Toast.makeText(c, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    /**
     * Saves the photo to the gallery, resolves its MediaStore content URI and offers it through an
     * ACTION_ATTACH_DATA chooser with read and write grants. Nothing happens if no content URI is
     * found. If no activity can take the chooser, a WallpaperSupport fallback is used when one
     * exists, otherwise the direct WallpaperManager write.
     */
    private void launchSetAsIntent(int selectedIndex) {
        String assetPath;
        if (wallpaperEnabled) {
            assetPath = getAssetPath(selectedIndex);
            if (assetPath != "") {
                Uri localUri = saveImageToGallery(selectedIndex, wallpaperEnabled);
                Uri contentUri = findOrInsertMediaUri(this, new File(localUri.getPath()));
                if (contentUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    // The MIME type is also passed as a "mimeType" extra alongside the intent's
                    // type.
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // The chooser is started in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        if (WallpaperSupport.hasFallback()) {
                            WallpaperSupport.openFallback(this);
                        } else {
                            try {
                                if (assetPath != "") {
                                    try {
                                        // Same direct write as in setWallpaper, with the pending
                                        // flag raised first for the receiver's toast.
                                        wallpaperChangePending = true;
                                        InputStream fileStream = getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(fileStream);
                                        } finally {
                                            fileStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException ex) {
                                        wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Pager adapter that builds a fragment per photo. fragmentRefs maps each position to a weak
     * reference of its live fragment, so the caption toggle can reach fragments that still exist
     * without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * After the fragment is destroyed its weak reference is cleared, but the map entry stays,
         * so lookups then yield null.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        /**
         * The count is the length of the photo file array, read from resources on each call.
         */
        public final int getCount() {
            return getResources().getStringArray(R.array.Photogallery_1577709781_48ecf3c895_photo_files).length;
        }

        /**
         * Builds the page from the file, title and caption arrays at the same index, so the title
         * and caption arrays need at least as many entries as the file array. It passes the
         * current caption flag and prefs.
         */
        public final Fragment getItem(int position) {
            Fragment fragment;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Photogallery_1577709781_48ecf3c895_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Photogallery_1577709781_48ecf3c895_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Photogallery_1577709781_48ecf3c895_photo_captions);
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    fragment = PhotoViewerFragment.newInstance("Photogallery_1577709781_48ecf3c895/gallery_1/" + photoFiles[position],
                            photoTitles[position], photoCaptions[position], captionsVisible, captionPrefs);
                } else {
                    fragment = null;
                }
            } else {
                fragment = null;
            }
            return fragment;
        }

        /**
         * Records whichever fragment the base class returns, new or restored, replacing and
         * clearing any earlier reference for that position.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference(fragment));
            }
            return object;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared helper with the "material" key.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The caption state and prefs are set before setAdapter, because the adapter starts building
     * fragments that read both. The wallpaper receiver registered here pairs with the unregister
     * in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1577709781_48ecf3c895_activity_title);
        int position = -1;
        // A saved bundle without the key means captions shown; with no bundle the default applies.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;
        captionPrefs = CaptionPrefs.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp becomes 32 px at density 2.0; the cast truncates any fraction.
        int pagerMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pagerMarginPx);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        
        if (useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing extra keeps -1, which leaves the pager on its first page.
                position = extras.getInt("index_position", position);
            }
            if (position != -1) {
                viewPager.setCurrentItem(position, false);
            }
        }
        
        // onDelayedAdLoad repeats the same load into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
    }

    /**
     * Menu items are told apart by group id: 1 for wallpaper and 3 for share, matching the switch
     * in onContextItemSelected.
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
     * Inflates the viewer menu, removes the captions and wallpaper items when those features are
     * off, and adds a share action always shown in the toolbar with a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareButton = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * Acts on the page currently shown; group 2 is accepted but does nothing, and unknown groups
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // wallpaper
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3: // share
                    if (shareEnabled) {
                        Intent shareChooser = createShareChooser(position);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The visible page animates its captions; other live fragments are updated without
            // animation through the weak references, and pages not yet built pick the new state up
            // in getItem.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int currentItem = viewPager.getCurrentItem();
                updateFragment(currentItem, captionsVisible, true);
                
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    PhotoViewerFragment viewerFragment;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    Fragment fragment = ref != null ? ref.get() : null;
                    // The current page is skipped because updateFragment has already updated it.
                    if (i != currentItem && fragment != null) {
                        viewerFragment = (PhotoViewerFragment) fragment;
                        viewerFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                
                return true;
            case R.id.share:
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            case R.id.set_as_wallpaper:
                setWallpaperWithPermission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request paths use code 2; a grant sets the wallpaper for the page shown now, and a
        // denial does nothing.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaper(viewPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before super so fragments re-created during restoration read the saved
            // state.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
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
}
