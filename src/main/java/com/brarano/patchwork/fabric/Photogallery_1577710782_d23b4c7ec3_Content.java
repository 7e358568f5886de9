/*
 * Shows bundled asset photos as swipeable pages, one PhotoViewerFragment per page, built from
 * three parallel string arrays (files, titles, captions) that share one index. A single
 * captionsVisible flag drives the captions: getItem hands it to new pages, page events and the
 * weakly held fragment map push it to live pages, and it survives recreation under "CaptionState".
 * Setting a wallpaper runs from the menus through a storage permission check into setWallpaper,
 * which either streams the asset to WallpaperManager or exports it to public storage and offers it
 * to a "set as" chooser. Sharing copies the asset into internal storage and sends a FileProvider
 * URI. The wallpaper receiver must be registered in onCreate and unregistered in onDestroy.
 */
package com.brarano.patchwork.fabric;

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

public class Photogallery_1577710782_d23b4c7ec3_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
  PhotoViewPager pager;
  PhotogalleryAdapter adapter;
  int selectedPosition = -1;
  /**
   * When true, onCreate opens on the page named by the "index_position" extra instead of page 0.
   */
  private boolean useIntentPosition = true;
  /**
   * Fixed when the activity is constructed; it hides the wallpaper menu items and makes
   * setWallpaper and setImageAs do nothing.
   */
  private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
  private boolean shareEnabled = true;
  private boolean captionsEnabled = true;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
  /**
   * Set just before a direct WallpaperManager.setStream and cleared on IOException, so the
   * receiver toasts only for wallpaper changes this activity started.
   */
  private boolean wallpaperPending = false;
  /**
   * Starts from captionsEnabled, but onCreate and onRestoreInstanceState overwrite it from saved
   * state, defaulting to true.
   */
  private boolean captionsVisible = captionsEnabled;
  private CaptionPrefs captionPrefs = null;
  /**
   * Read later by the rationale dialog's callback, so setWallpaperWithPermission assigns it before
   * it shows the dialog.
   */
  private int permissionRequestCode;
  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  final class WallpaperSetReceiver extends BroadcastReceiver {
    private WallpaperSetReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
      // ACTION_WALLPAPER_CHANGED also fires for changes made elsewhere, and the flag keeps those
      // silent; clearing it means one toast per request.
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  public final class PhotogalleryAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position; weak references let destroyed fragments be collected, so lookups can
     * yield null and callers must check.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs;

    public PhotogalleryAdapter(FragmentManager fm) {
      super(fm);
      fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
    }

    @Override
    public final Fragment getItem(int i) {
      Resources r = getResources();
      if (r != null) {
        // All three arrays are read with the same index, so titles and captions need at least as
        // many entries as photo_files, whose length getCount reports.
        String[] photo_files = r.getStringArray(R.array.Photogallery_1577710782_d23b4c7ec3_photo_files);
        String[] photo_titles = r.getStringArray(R.array.Photogallery_1577710782_d23b4c7ec3_photo_titles);
        String[] photo_captions = r.getStringArray(R.array.Photogallery_1577710782_d23b4c7ec3_photo_captions);
        if (photo_files != null && photo_titles != null && photo_captions != null) {
          // For i = 2 the asset path is the gallery folder plus "/" plus photo_files[2]; the
          // current captionsVisible is passed, so a page created after a toggle starts in the new
          // state.
          return PhotoViewerFragment.newInstance("Photogallery_1577710782_d23b4c7ec3/gallery_8/" + photo_files[i], photo_titles[i], photo_captions[i], captionsVisible, captionPrefs);
        }
      }
      // Only reached when getResources returns null or an array is missing.
      return null;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // FragmentStatePagerAdapter returns the fragment it already holds for this position, or
      // builds one through getItem, so setCaptionsVisible can call this just to look a page up.
      Object fragment = super.instantiateItem(container, position);
      if (fragment != null) {
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
        WeakReference<Fragment> wr = fragmentRefs.get(position);
        if (wr != null) {
          wr.clear(); // clean out the old entry first
        }
        // Overwrites the position's entry, so the map holds at most one reference per page.
        fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
      }

      return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // The key stays in the map with a cleared reference; later lookups get null from wr.get().
      WeakReference<Fragment> wr = fragmentRefs.get(position);
      if (wr != null) {
        wr.clear();
      }
    }

    @Override
    public final int getCount() {
      // Read from resources on each call; it bounds getItem, setCaptionsVisible and the caption
      // loop in onOptionsItemSelected.
      return Photogallery_1577710782_d23b4c7ec3_Content.this.getResources().getStringArray(R.array.Photogallery_1577710782_d23b4c7ec3_photo_files).length;
    }
  }

  private Uri exportAsset(int index, boolean isWallpaperExport) {
    String assetPath = getAssetPath(index);
    Uri fileUri;

    File fTarget = null;
    if (assetPath != "") {
      Uri uri = Uri.parse(assetPath);
      if (uri != null) {
        // extract the file portion of the URI
        String fn = uri.getLastPathSegment();
        // The extension keeps its dot, for example ".png" from "rose.png".
        String fext = fn.substring(fn.lastIndexOf("."));
        String baseName;
        if (isWallpaperExport) {
          if (fn != null && !"".equals(fn)) {
            fext = fn.substring(fn.lastIndexOf("."));
            baseName = "wallpaper";
          } else {
            baseName = "wallpaper";
            fext = ".jpg";
          }
        } else {
          if (fn != null && !"".equals(fn)) {
            baseName = fn;
          } else {
            baseName = "image";
            fext = ".jpg";
          }
        }

        File picDir;
        // getExternalStoragePublicDirectory exists from API 8; older devices get the same Pictures
        // path built by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
          picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            java.io.File.separator + "Patchwork Fabric Ornament"
          );
        }
        else
        {
          picDir = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "Pictures" + java.io.File.separator + "Patchwork Fabric Ornament");
        }

        if (!picDir.exists())
        {
          picDir.mkdirs();
        }

        String path = picDir.getAbsolutePath();
        fileUri = null;
        if (path != null) {
          path = uniqueFileUri(path, baseName, fext);

          if (path != null) {
            fileUri = Uri.parse(path);

            if (fileUri != null) {
              fTarget = new File(fileUri.getPath());
            }
          }
        }

        if (fTarget != null) {
          try {
            // openFd works only on assets stored uncompressed in the package; otherwise it throws
            // IOException and the catch below runs.
            AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
            copyAsset(afd, fTarget);
            // Gallery apps and findOrInsertMediaUri see the new file only after the media scanner
            // has indexed it.
            sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
          } catch (IOException e) {
            e.printStackTrace();
            // The partial copy is dropped, so findOrInsertMediaUri finds no file to offer.
            fTarget.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }

        return fileUri;
      }
    }

    return null;
  }

  /**
   * Looks up the MediaStore image row whose DATA column equals the file's absolute path. If id 42
   * matches, the result is EXTERNAL_CONTENT_URI with "/42" appended. With no match it inserts a
   * row holding only DATA, but only if the file exists; otherwise it returns null.
   */
  private static Uri findOrInsertMediaUri(Context context, File fout) {
    String path = fout.getAbsolutePath();
    ContentResolver resolver = context.getContentResolver();
    Cursor cur =
        resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[] {MediaStore.Images.Media._ID},
            MediaStore.Images.Media.DATA + "=? ", new String[] {path}, null);
    Uri uri;
    if (cur != null && cur.moveToFirst()) {
      int idIdx = cur.getColumnIndex(MediaStore.Images.Media._ID);
      int imageId = cur.getInt(idIdx);
      uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          String.valueOf(imageId));
    } else {
      if (fout.exists()) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      } else {
        uri = null;
      }
    }
    // The cursor is closed on both branches, after its id has been read.
    if (cur != null) {
      cur.close();
    }

    return uri;
  }

  /**
   * Appends a counter between base and extension until the name is free in dest: "wallpaper.jpg",
   * then "wallpaper1.jpg", then "wallpaper2.jpg".
   */
  private static String uniqueFileUri(String dest, String baseName, String ext) {
    String candidate = baseName + ext;
    int i = 0;
    File chk = new File(dest, candidate);

    while (chk.exists()) {
      candidate = baseName + ++i + ext;
      chk = new File(dest, candidate);
    }

    return "file://" + dest + File.separator + candidate;
  }

  private String getAssetPath(int i) {
    Resources r = getResources();

    String path = "";
    String[] photo_files = r.getStringArray(R.array.Photogallery_1577710782_d23b4c7ec3_photo_files);
    // Out-of-range indexes and empty array entries both give "", which callers treat as no photo.
    if (i >= 0 && i < photo_files.length)
    {
      String file = photo_files[i];

      if (!"".equals(file)) {
        path = "Photogallery_1577710782_d23b4c7ec3/gallery_8/" + file;
      }
    }

    return path;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    return;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate calls setContentView, so R.id.pager can be found further down.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Photogallery_1577710782_d23b4c7ec3_activity_title);

    /*
     * initialize captions into their last toggled state
     */

    captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;

    // captionsVisible and captionPrefs are set before the adapter is attached, because getItem
    // passes both into every new fragment.
    this.captionPrefs = CaptionPrefs.getInstance(this);

    // get notifications etc on wallpaper updates
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Must stay paired with unregisterReceiver in onDestroy; a second registration or a missing
    // one would make one of those calls fail.
    registerReceiver(wallpaperReceiver, filter);

    this.adapter = new PhotogalleryAdapter(this.getSupportFragmentManager());

    pager = (PhotoViewPager) findViewById(R.id.pager);
    // Converts 16dp to pixels for the gap between pages; at density 2.0 that is 32px.
    pager.setPageMargin((int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(this);

    if (this.useIntentPosition) {
      int intentSelected = -1;

      Bundle extras = this.getIntent().getExtras();
      if (extras != null) {
        intentSelected = extras.getInt("index_position", -1);
      }

      if (intentSelected != -1) {
        // Jumps without a smooth scroll, so the activity opens directly on the requested photo.
        pager.setCurrentItem(intentSelected, false);
      }
    }

    // onDelayedAdLoad makes the same call into the same layout.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  /*
   * Use the ViewPager events to update the state of the captions for the current fragment being viewed
   */

  @Override
  public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
    // Mid-swipe both the current and the next page are on screen, so both get the current state;
    // position + 1 past the last page is dropped by the bounds check.
    setCaptionsVisible(position, captionsVisible, false);
    setCaptionsVisible(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    pager.activeView = null;

    setCaptionsVisible(position, captionsVisible, false);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  private void setCaptionsVisible(int position, boolean visible, boolean animate) {
    // Ignores positions outside 0 to getCount() - 1, such as the page after the last one during a
    // scroll.
    if (position < 0 || position >= adapter.getCount())
      return;

    // Goes through instantiateItem, so the fragment is also recorded in fragmentRefs.
    PhotoViewerFragment pf = (PhotoViewerFragment) adapter.instantiateItem(pager, position);

    /*
     * If a PhotoViewerFragment is there, then set the caption's state.
     */

    if (pf != null) {
      pf.setCaptionsVisible(visible, animate);
    }

  }

  /*
   * onCreateOptionsMenu, onOptionItemSelected and onCreateContextMenu handle all menu creation and behavior.
   */

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    // Items are inflated first and then removed by flag, so the menu resource must define
    // R.id.captions and R.id.set_as_wallpaper.
    mi.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      if (!captionsEnabled) {
        menu.removeItem(R.id.captions);
      }

      if (!this.wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (this.shareEnabled) {
      // Added in code with R.id.share so onOptionsItemSelected handles it the same way as the
      // inflated items.
      MenuItem share =
          menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (this.wallpaperEnabled) {
      // The action is carried by the group id (1 wallpaper, 3 share) and every item id is 0,
      // because onContextItemSelected switches on getGroupId.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    if (this.shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    return;
  }

  static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 2;

  private void showConfirmDialog(String msg, DialogInterface.OnClickListener callback) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    // One listener gets both buttons, so callbacks must check which to tell OK from Cancel.
    builder.setMessage(msg).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).create().show();
  }

  /*
   * Asks for storage permission if needed, otherwise sets the current photo as wallpaper.
   */

  private void setWallpaperWithPermission() {
    // Both request paths use code 2, which is the only code onRequestPermissionsResult acts on.
    permissionRequestCode = WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST;

    if (android.support.v4.content.ContextCompat
        .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // True after an earlier denial, so a dialog explains the request before the system prompt
      // appears again; cancelling it requests nothing.
      if (ActivityCompat.shouldShowRequestPermissionRationale
          (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
              if (which == DialogInterface.BUTTON_POSITIVE) {
                ActivityCompat.requestPermissions(Photogallery_1577710782_d23b4c7ec3_Content.this,
                        new String[]{(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)},
                        permissionRequestCode);
              }
            }
          });
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)},
                WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST);
      }
    } else {
      // Already granted, so the wallpaper is set for the page showing now.
      setWallpaper(pager.getCurrentItem());
    }
  }

  /** Handles the actions of the photo context menu. */

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // Acts on the pager's current page, not on the view the menu was opened from.
    int selectedIndex = pager.getCurrentItem();

    if (selectedIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          handled = true;
          if (this.wallpaperEnabled) {
            setWallpaperWithPermission();
          }
          break;

        // Group 2 is consumed with no action; onCreateContextMenu adds no item to it.
        case 2:
          handled = true;
          break;

        case 3:
          handled = true;
          if (this.shareEnabled) {
            Intent sendIntent = buildShareChooser(selectedIndex);
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /*
   * Continues setting the wallpaper once the storage permission has been granted.
   */

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST: {
        // grantResults can be empty when the request is interrupted; a denial does nothing and
        // shows no message.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Uses the page that is current when the result arrives.
          setWallpaper(pager.getCurrentItem());
        }
        return;
      }
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /*
   * Exports the asset to external storage and offers it to the "set as" chooser.
   */

  private void setImageAs(int selectedIndex) {
    if (this.wallpaperEnabled) {
      String assetPath = getAssetPath(selectedIndex);
      if (assetPath != "") {
        // wallpaperEnabled is true here, so the exported file is named "wallpaper" plus the source
        // extension.
        Uri fileUri = exportAsset(selectedIndex, wallpaperEnabled);
        // Turns the exported file into a MediaStore content URI, which other apps can open through
        // the granted read and write permissions.
        Uri uri = findOrInsertMediaUri(this, new File(fileUri.getPath()));

        if (uri != null) {
          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(uri, "image/*");
          intent.putExtra("mimeType", "image/*");
          intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent chooser = Intent.createChooser(intent,
                  getString(R.string.set_as_chooser_title));
          // createChooser returns a new Intent, so the flag goes on the chooser itself.
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivityTitleForAnalytics();
          try {
            startActivity(chooser);
          } catch (ActivityNotFoundException nf) {
            // Only when no activity can show the chooser: WallpaperSupport's fallback if there is
            // one, otherwise the asset is streamed to WallpaperManager here.
            if (WallpaperSupport.hasFallback()) {
              WallpaperSupport.openFallback(this);
            } else {
              try {
                try {
                  if (assetPath != "") {
                    // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast arrives while
                    // it is true and the receiver shows success.
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(assetPath);
                    WallpaperManager wm = WallpaperManager.getInstance(Photogallery_1577710782_d23b4c7ec3_Content.this);
                    try {
                      wm.setStream(is);
                    } finally {
                      // The asset stream is closed even when setStream throws.
                      is.close();
                    }

                    getActivityTitleForAnalytics();
                  }
                } catch (IOException e) {
                  wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
              } catch (NullPointerException npe) {
                // the wallpaper fallback is skipped silently
              }
            }
          }
        }
      }
    }
  }

  /**
   * Copies through an 8 KB buffer until read returns -1. Errors are printed and rethrown so
   * exportAsset can delete the partial file. Both streams are closed in finally, and a failing
   * close is also rethrown.
   */
  private static void copyAsset(AssetFileDescriptor src, File output) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      byte[] buffer = new byte[8192];
      in = new BufferedInputStream(src.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(output));
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (in != null)
          in.close();
        if (out != null)
          out.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Copies the asset into the app's internal files folder, named currentTimeMillis plus the
   * asset's extension such as ".png", and attaches it through the content URI built for authority
   * package name + ".provider" with a read grant. It returns null when sharing is off, the index
   * has no photo or any step throws.
   */
  private Intent buildShareIntent(int position) {
    Intent intent = null;

    if (this.shareEnabled) {
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("image/*");
      String assetPath = getAssetPath(position);
      if (assetPath != "") {

        String ext = assetPath.substring(assetPath.lastIndexOf("."));
        String fileName = System.currentTimeMillis() + ext;
        File f = new File(getFilesDir(), fileName);

        //Write file
        InputStream stream = null;
        FileOutputStream fileOutputStream = null;
        try {
          stream = getAssets().open(assetPath);

          int size;
          byte[] buffer = new byte[1024];

          fileOutputStream = new FileOutputStream(f);
          // Stops as soon as read returns 0 or -1, then closes both streams before the URI is
          // built.
          while ((size = stream.read(buffer, 0, 1024)) > 0) {
            fileOutputStream.write(buffer, 0, size);
          }
          fileOutputStream.close();

          stream.close();

          Uri contentUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", f);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.putExtra(Intent.EXTRA_STREAM, contentUri);

        } catch (Exception e) {
          // Any exception, including one from URI building, cancels the share by returning null.
          intent = null;
          try {
            if (fileOutputStream != null)
              fileOutputStream.close();
            if (stream != null)
              stream.close();
          } catch (IOException closeError) {
          }
        }
      } else {
        intent = null;
      }
    }

    return intent;
  }

  /**
   * Null when no share intent could be built; both menu paths check for this.
   */
  private Intent buildShareChooser(int position) {
    Intent sendIntent = null;
    if (this.shareEnabled) {
      Intent intent = buildShareIntent(position);
      if (intent != null) {
        sendIntent = Intent.createChooser(intent,
                getString(R.string.share_using));
      }
    }

    return sendIntent;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();

    switch (itemId) {
      case R.id.captions:
        // The current page is updated with animation, and other live fragments are reached
        // through their weak references without it. Pages not yet created pick up
        // captionsVisible in getItem.
        captionsVisible = !captionsVisible;

        // with the new caption state, update the captions for the current page of pager

        int curIdx = pager.getCurrentItem();
        setCaptionsVisible(curIdx, captionsVisible, true);

        // update all other captions as necessary.
        for (int idx = 0; idx < adapter.getCount(); idx++) {
          Fragment fragment = null;
          WeakReference<Fragment> wr = adapter.fragmentRefs.get(idx);
          if (wr != null) {
            fragment = wr.get();
          }
          PhotoViewerFragment pf = (PhotoViewerFragment) fragment;
          if (idx != curIdx && pf != null)
            pf.setCaptionsVisible(captionsVisible, false);
        }

        handled = true;
        break;

      // Not checked against wallpaperEnabled here; the item is removed from the menu when
      // disabled, and setWallpaper checks again.
      case R.id.set_as_wallpaper:
        handled = true;
        setWallpaperWithPermission();
        break;

      case R.id.share:
        handled = true;
        // A null chooser, meaning the copy or URI step failed, is dropped silently.
        Intent shareChooser = buildShareChooser(pager.getCurrentItem());
        if (shareChooser != null) {
          startActivity(shareChooser);
        }
        break;

      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Below Gingerbread without "set as" support, the asset stream is set directly; otherwise the
   * "set as" chooser path is used.
   */
  private void setWallpaper(int selectedIndex) {
    if (this.wallpaperEnabled) {
      // Only below API 9 with no "set as" support does it stream directly; every other device goes
      // through setImageAs.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
              && !WallpaperSupport.isSetAsSupported()) {
        String assetPath = getAssetPath(selectedIndex);
        if (assetPath != "") {
          try {
            // Must be set before setStream so the wallpaper broadcast produces the success toast.
            wallpaperPending = true;
            InputStream is = getResources().getAssets().open(assetPath);
            WallpaperManager wm = WallpaperManager.getInstance(this);
            try {
              wm.setStream(is);
            } finally {
              is.close();
            }
            getActivityTitleForAnalytics();

          } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      } else {
        setImageAs(selectedIndex);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (outState != null)
    {
      // "CaptionState" is the key read back in onCreate and onRestoreInstanceState, where a
      // missing key gives true.
      outState.putBoolean("CaptionState", captionsVisible);
    }

    return;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters the receiver registered in onCreate; every onCreate needs this matching call.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null)
    {
      // Runs after onCreate and reads the same key, so pages created from here on get the restored
      // state.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected int getDetailOverridesResId() {
    // Swaps each unpinned detail style for its pinned counterpart; any other style id is returned
    // unchanged.
    int resId = super.getDetailOverridesResId();
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
    {
      resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
    {
      resId = R.style.DetailOverrides_PinnedNoImage;
    }

    return resId;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return Photogallery_1577710782_d23b4c7ec3_Content.this.getString(R.string.Photogallery_1577710782_d23b4c7ec3_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.CONTENT);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  protected void setContentView()
  {
    // The layout must contain R.id.pager and R.id.contentAdLayout, which onCreate and
    // onDelayedAdLoad look up by id.
    setContentView(R.layout.photo_main);
  }
}
