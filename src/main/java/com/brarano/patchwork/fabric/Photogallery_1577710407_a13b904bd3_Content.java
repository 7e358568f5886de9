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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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
 * Displays the photos of the gallery in a swipeable pager.
 *
 */
public class Photogallery_1577710407_a13b904bd3_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {	
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;	
	private boolean captionsVisible;
	private CaptionPrefs fragmentOptions;
	private boolean wallpaperPending;
	private int permissionRequestCode;
		
	/**
	 * Adapts photos into view pages within the viewer. 
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {		
		/**
		 * Pages are held by weak references keyed by position, so fragments dropped by
		 * FragmentStatePagerAdapter can still be collected. An entry can outlive its fragment, so
		 * every reader must null-check get().
		 */
		Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();
		
		/**
		 * Creates paged photo view.
		 * @param fm Fragment manager
		 */
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/* (non-Javadoc)
		 * @see android.support.v4.app.FragmentStatePagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			Resources resources = getResources();
			// The page count comes from photo_files only. getItem indexes titles and captions by
			// the same position, so those arrays must be at least as long.
			return resources.getStringArray(R.array.Photogallery_1577710407_a13b904bd3_photo_files).length;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = null;
			Resources resources = getResources();
			
			if (resources != null) {
				String[] photoFiles = resources.getStringArray(R.array.Photogallery_1577710407_a13b904bd3_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Photogallery_1577710407_a13b904bd3_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Photogallery_1577710407_a13b904bd3_photo_captions);

				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					// This asset prefix must stay identical to the one in getPhotoPath, or sharing
					// and wallpaper export would read a different file than the one shown.
					fragment = PhotoViewerFragment.newInstance("Photogallery_1577710407_a13b904bd3/gallery_5" + "/" + photoFiles[pos], photoTitles[pos], photoCaptions[pos], 
							captionsVisible, fragmentOptions);	
				}
			}
			
			return fragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class returns the fragment it already holds for this position, or creates
			// one through getItem. The weak reference is replaced on every call, so the map tracks
			// the latest instance.
			Object fragment = super.instantiateItem(container, position);

			if (fragment != null) {
				PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
				
				WeakReference<Fragment> pageRef = pageFragments.get(position);
				if (pageRef != null) {
					pageRef.clear();
				}
				pageRef = new WeakReference<Fragment>(photoViewerFragment);
				pageFragments.put(position, pageRef);
			}
			
			return fragment;
		}
		
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);

	        // The key stays in the map after destroy. Later lookups return a cleared reference
	        // whose get() is null, not a null entry.
	        WeakReference<Fragment> pageRef = pageFragments.get(position);
	        if (pageRef != null) {
	            pageRef.clear();
	        }
	    }
	}
	
	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		// detail screens always use the pinned variant
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			// Unpinned styles are mapped to their pinned counterparts. Any other style id passes
			// through unchanged.
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		
		return resId;
	}    
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1577710407_a13b904bd3_activity_title); 
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);		
	}

	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
	
	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}
	
	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override 
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	int pendingIndex = -1;
	
	private boolean useIntentIndex = true;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);		
	}
	
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

    	setToolbarTitle(R.string.Photogallery_1577710407_a13b904bd3_activity_title);
    	
    	if (savedInstanceState != null) {
    		this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    	}
    	else {
    		this.captionsVisible = captionsDefault;
    	}   
    	
    	// Loaded before the adapter is created, because getItem hands fragmentOptions to every new
    	// page.
    	this.fragmentOptions = CaptionPrefs.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered in onCreate and unregistered in onDestroy. The pair must stay matched, since
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(wallpaperChangedReceiver, filter);
		
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		
		// set margin
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
	            16, getResources().getDisplayMetrics());
		// 16dp is converted to pixels for the current density. For example, at density 2.0 the
		// margin is 32px.
		viewPager.setPageMargin(margin);
		
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		
		// display photo for specified index
		if (useIntentIndex) {
			Bundle b = this.getIntent().getExtras();
			int index = -1;
			if (b != null) {
				index = b.getInt("index_position", -1);	
			}
			
			// -1 means the extra was absent. The adapter is attached before this, so the requested
			// page is applied, clamped by ViewPager to the page range.
			if (index != -1) {
				viewPager.setCurrentItem(index, false);
			}
		}
		
        LinearLayout contentAdLayoutView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayoutView, AdConfig.CONTENT);
    }

    @Override
	public void onStart(){
	    super.onStart();
	}

    @Override
	public void onStop(){
	    super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        LinearLayout contentAdLayoutView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayoutView, AdConfig.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState != null) {
			// The key "CaptionState" must match the reads in onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Read before calling super, with the same default of true that onCreate uses.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);	
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
				
	/**
	 * Show or hide captions in each of the visible fragments
	 * @param selectedPage Currently selected page
	 * @param visible If true, captions will be displayed
	 * @param animate If true, animation will be performed
	 */
	private void setFragmentCaptions(int selectedPage, boolean visible, boolean animate) {
		// The range check lets the page-scroll handler pass position + 1 on the last page without
		// going past getCount().
		if (selectedPage >= 0 && selectedPage < pagerAdapter.getCount()) {
			// This goes through instantiateItem, so a page the pager has not built yet is created
			// here.
			Object fragment = pagerAdapter.instantiateItem(viewPager, selectedPage);
			if (fragment != null) {
				((PhotoViewerFragment) fragment).setCaptionsVisible(visible, animate);
			}			
		}
	}	
			
	@Override
	public void onPause() {		
		super.onPause();
	}

	@Override
	public void onResume() {		
		super.onResume();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
		// update captions
		setFragmentCaptions(position, captionsVisible, false);

		// update captions for next fragment
		setFragmentCaptions(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		// update captions
		viewPager.activeView = null;
		setFragmentCaptions(position, captionsVisible, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		
		if (menu != null) {
			// captionsDefault is also the starting caption state in onCreate, so removing the
			// toggle leaves captions hidden with no way to show them.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareEnabled) {
			// Added in code with R.id.share, so onOptionsItemSelected handles it alongside the
			// inflated items.
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// The current page animates the change. Other live pages are updated without animation
		// through the weak map. Pages whose fragments were collected pick up captionsVisible when
		// getItem rebuilds them.
		if (itemId == R.id.captions) {
			// toggle captions
			captionsVisible = !captionsVisible;
			
			int currentItem = viewPager.getCurrentItem();
			setFragmentCaptions(currentItem, captionsVisible, true);
			
			// apply the caption state to the other pages without animation
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment fragment = null;
				WeakReference<Fragment> pageRef = pagerAdapter.pageFragments.get(i);
				if (pageRef != null) {
					fragment = pageRef.get();
				}
				
				PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
				if (i != currentItem && photoViewerFragment != null) {
					photoViewerFragment.setCaptionsVisible(captionsVisible, false);
				}
			}
			return true;
		}
		else if (itemId == R.id.set_as_wallpaper) {
			setWallpaperWithPermission();
			return true;
		}
		else if (itemId == R.id.share) {
			Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		
	    if (wallpaperEnabled) {
	    	// The two items are told apart only by group id, since both use item id 0.
	    	// onContextItemSelected switches on groups 1 and 3, and group 2 is consumed without
	    	// any action.
	    	menu.add(1, 0x00, 0x00, R.string.photo_context_menu_wallpaper);
	    }
		
	    if (shareEnabled) {
	    	menu.add(3, 0x00, 0x00, R.string.photo_context_menu_share);
	    }
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	int currentItem = viewPager.getCurrentItem();
		if (currentItem != -1) {
	    	int groupId = item.getGroupId();
	    	
			switch (groupId) {
				case 1:
					if (wallpaperEnabled) {
			    		setWallpaperWithPermission();
					}
					handled = true;
					break;
				case 2:
					handled = true;
					break;
				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareChooser(currentItem);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}	
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
    	}
		else {
			handled = super.onContextItemSelected(item);
		}
    	
    	return handled;    	
    }
    
	/**
	 * Exports photo to the user's Pictures folder 
	 * @param index The index of the photo to export
	 * @param isWallpaper If true then the photo is exported for setting as the wallpaper	 
	 * @return Returns the file:// URI of the newly added file, or null in case of an error.
	 */
	private Uri exportToPictures(int index, boolean isWallpaper) {
		Uri resultUri = null;
		
		String path = getPhotoPath(index);
		if (path != "") {
			Uri albumUri = Uri.parse(path);
			if (albumUri != null) {
				String baseName = albumUri.getLastPathSegment();
				// The extension keeps its dot. In the wallpaper case "rose.jpg" gives ".jpg" with
				// base name "wallpaper", which exports as "wallpaper.jpg".
				String extension = baseName.substring(baseName.lastIndexOf("."));
				if (isWallpaper) {
					if (baseName != null && !"".equals(baseName)) {
						extension = baseName.substring(baseName.lastIndexOf("."));
						baseName = "wallpaper";
					}
					else {
						extension = ".jpg";
						baseName = "wallpaper";
					}
				}
				else {
					if (baseName == null || "".equals(baseName)) {
						extension = ".jpg";
						baseName = "image";
					}
				}
				
				File exportDir;
				
				// From API 8 the public Pictures directory is used. Before that the same Pictures
				// subfolder is built by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					String targetDir = Environment.DIRECTORY_PICTURES; 
					String targetSubDir = File.separator + "Patchwork Fabric Ornament"; 
					exportDir = new File(Environment.getExternalStoragePublicDirectory(targetDir), targetSubDir);
				}
				else {
					File rootPath = Environment.getExternalStorageDirectory();
					String directoryPath = rootPath + File.separator + "Pictures" + File.separator + "Patchwork Fabric Ornament"; 
					exportDir = new File(directoryPath);
				}
				
				if (!exportDir.exists()) {
					// mkdirs also creates any missing parent directories.
					exportDir.mkdirs();
				}
				
				// create filename
				String fileUriStr = exportDir.getAbsolutePath();
				if (fileUriStr != null) {
					fileUriStr = buildUniqueFileUri(fileUriStr, baseName, extension);
				}
				
				File exportFile = null;
				if (fileUriStr != null) {
					Uri exportUri = Uri.parse(fileUriStr);

					if (exportUri != null) {
						exportFile = new File(exportUri.getPath());
						// resultUri is set before the copy, so it is returned even if the copy
						// below throws.
						resultUri = exportUri;
					}
				}
				
				if (exportFile != null) {
					try {
						// openFd takes a file descriptor on the asset. An IOException from it or
						// from the copy is caught below.
						copyAssetToFile(getResources().getAssets().openFd(path), exportFile);

						// notify system of file system change
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
						// The media scanner broadcast makes the new file visible to gallery apps.
						this.sendBroadcast(intent);
					}
					catch (IOException e) {
						e.printStackTrace();					
						// drop the partial copy, so insertMediaStoreEntry finds no file to offer
						exportFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
		return resultUri;
	}
	
	/**
	 * Inserts exported file into the MediaStore and returns its content:// URI  
	 * @param context Current context
	 * @param newFile File instance pointing to exported file
	 * @return Returns the content:// URI of the file, else null in case of an error.	
	 */
	private static Uri insertMediaStoreEntry(Context context, File newFile) {
		Uri result = null;
		
		String filePath = newFile.getAbsolutePath();
		
		// check if file is already in MediaStore
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Images.Media._ID }, 
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} 
		else if (newFile.exists()) {
			// add image to the media store
			ContentValues values = new ContentValues();
			// A row is inserted only when the file exists. Otherwise the method returns null.
			values.put(MediaStore.Images.Media.DATA, filePath);
			result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return result;
	}	

	/**
	 * Constructs an image filename that is sure to be unique in given directory.
	 * Is based on the filename that is returned with the photo.
	 * @param directory Directory of file
	 * @param filename Filename without extension
	 * @param extension Filename extension
	 * @return Returns full Uri with unique filename
	 */
	private static String buildUniqueFileUri(String directory, String filename, String extension) {
		String fullFilename = filename + extension;
		int copyCount = 0;
		
		File destFile = new File(directory, fullFilename);
		// The suffix counter rises until no file matches. For example, if "wallpaper.jpg" and
		// "wallpaper1.jpg" exist, the result is "wallpaper2.jpg".
		while (destFile.exists()) {
			fullFilename = filename + ++copyCount + extension;
			destFile = new File(directory, fullFilename);
		}
		
		return "file://" + directory + File.separator + fullFilename;
	}

	/**
	 * Copy asset pointed to by specified file descriptor into specified file. 
	 * @param assetFD Asset file descriptor
	 * @param targetFile File to receive copied asset data.
	 * @throws IOException 
	 */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File targetFile) throws IOException {
    	InputStream inputStream = null;
    	OutputStream outputStream = null; 
    	
    	try {
    		final int bufferSize = 8192; 
    		byte[] buffer = new byte[bufferSize];
    		
    		inputStream = new BufferedInputStream(assetFD.createInputStream());
    		outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));     
    		int readBytes = 0;
    		while ((readBytes = inputStream.read(buffer)) != -1) {
    			outputStream.write(buffer, 0, readBytes);  		
    		}
		} 
    	catch (IOException e) {
    		e.printStackTrace();
    		// The exception is rethrown after logging so the caller's catch still sees the
    		// failure.
    		throw e; 
    	}
    	finally {
    		try {
    			if (inputStream != null) {
    				inputStream.close();
    			}
    			
    			if (outputStream != null) {
    				outputStream.close();
    			}
			}
    		catch (IOException e) {
    			e.printStackTrace(); 
    			throw e; 
    		}
		}
    }

	/**
	 * Receives wallpaper changed actions
	 */
	final class WallpaperChangedReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {	
			// if a wallpaper has just been set, then display Toast to indicate success
			if (wallpaperPending) {
				int status = R.string.wallpaper_set_successfully;
				CharSequence text = getText(status);

				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();

				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * Set the current photo as the wallpaper, requesting the storage permission first if needed.
	 */
	private void setWallpaperWithPermission() {
		// Check if the Storage permission has been granted
		permissionRequestCode = 2;

		// The rationale-dialog path requests with the permissionRequestCode field, and the direct
		// path passes the literal 2. Both must equal the case 2 handled in
		// onRequestPermissionsResult, or a grant never sets the wallpaper.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user confirms the dialog.
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button requests the permission. The negative button,
						// which uses the same listener, just closes the dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Photogallery_1577710407_a13b904bd3_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				};
				showConfirmDialog(msg, listener);
			} else {
				// No explanation needed; request the permission directly.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			// Permission has already been granted
			setWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * Sets the wallpaper once the storage permission request has been granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 2 is the storage request made for the wallpaper. When the request is cancelled
			// grantResults is empty, so its length is checked before index 0 is read.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(viewPager.getCurrentItem());
				}
				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Show the specified message within a basic confirm dialog.
	 * @param msg Dialog message
	 * @param listener The button click event listener
	 */

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog.Builder alert = builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);

		alert.create().show();
	}

	/**
	 * Creates camera SEND intent for currently selected album page
	 * @return Configured Intent or null in case of failure 
	 */
	private Intent createShareIntent(int index) {
		Intent intent = null;
		
		if (shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			
			String path = getPhotoPath(index);
			if (path != "") {
				String ext = path.substring(path.lastIndexOf("."));
				// The copy is named by the current time in milliseconds and keeps the asset's
				// extension, for example "123456789.png", so repeated shares do not overwrite each
				// other.
				String filename = System.currentTimeMillis() + ext;

				File bitmapFile = new File(getFilesDir(), filename);
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					inputStream = getAssets().open(path);
					byte[] buffer = new byte[1024];
					outputStream = new FileOutputStream(bitmapFile);
					int readBytes = 0;
					while ((readBytes = inputStream.read(buffer, 0, 1024)) > 0) {
						outputStream.write(buffer, 0, readBytes);
					}
					outputStream.close();
					inputStream.close();

					// grant the receiving app read access to the file provided via the FileProvider
					Uri bitmapUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
							getPackageName() + ".provider",
							bitmapFile);
					// The read grant lets the receiving app open the provider URI without any
					// storage permission of its own.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
					return intent;
				} catch (Exception e) {
					// NOTE: Silently ignore exceptions thrown by sharing code in this app.
					intent = null;
					try {
						if (outputStream != null) {
							outputStream.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
					}
					catch (IOException closeError) {
					}
					return intent;
				}
			}
		}
			
		return null;
	}
	
	/**
	 * Returns a chooser intent for sharing a photo
	 * @param index Requested photo index
	 * @return Returns a chooser intent, or null if intent creation failed
	 */
	private Intent createShareChooser(int index) {
		Intent result = null;
		
		if (shareEnabled) {
			Intent intent = createShareIntent(index);
			if (intent != null) {
				String chooserTitle = getString(R.string.share_using); 
				result = Intent.createChooser(intent, chooserTitle);
			}
		}
		
		return result;
	}
	
	/**
	 * Get the photo filename for the specified index
	 * @param index Photo index
	 * @return Prefixed local filename
	 */
	private String getPhotoPath(int index) {
		Resources resources = getResources();
		
		String[] photoFiles = resources.getStringArray(R.array.Photogallery_1577710407_a13b904bd3_photo_files);
		
		String path = "";
		// An out-of-range index or an empty entry yields "", which every caller checks before
		// using the path.
		if (index >= 0 && index < photoFiles.length) {
			if (!"".equals(photoFiles[index])) {
				path = "Photogallery_1577710407_a13b904bd3/gallery_5" + "/" + photoFiles[index];
			}
		}
		
		return path;
	}
	
	/**
	 * Set the specified photo as the wallpaper
	 * @param index Photo index
	 */
	private void setWallpaper(int index) {
		if (wallpaperEnabled) {
			// From API 9, or when WallpaperSupport allows it, the photo goes through the "Set as"
			// chooser. Otherwise the asset is streamed straight to WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isSetAsSupported()) {
				setWallpaperViaIntent(index);
			}
			else {
				// Before API 9, use WallpaperManager to set the wallpaper directly.
				String path = getPhotoPath(index);
				if (path != "") {
					try {
						InputStream ins = getResources().getAssets().open(path);

						// The flag is set before setStream so the WALLPAPER_CHANGED broadcast it
						// triggers is reported as success. It is reset on IOException.
						wallpaperPending = true;
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try {
							wm.setStream(ins);	
						}
						finally {
							ins.close();
						}
						
						getActivityTitleForAnalytics();
					} 
					catch (IOException e) {
						wallpaperPending = false;
						
						// display failure message
						int status = R.string.failed_to_set_wallpaper;
						CharSequence text = getText(status);
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(this, text, duration);
						toast.show();
					}

				}
			}
		}
	}

	/**
	 * Sets wallpaper image via the ATTACH_DATA ("Set as") intent action.
	 * @param index Requested photo index
	 */
	private void setWallpaperViaIntent(int index) {
		if (wallpaperEnabled) {
			String path = getPhotoPath(index);
			if (path != "") {
				// wallpaperEnabled is true on this path, so the export is named "wallpaper" plus
				// the photo's extension.
				Uri pictureUri = exportToPictures(index, wallpaperEnabled);

				Uri attachmentUri = insertMediaStoreEntry(this, new File(pictureUri.getPath()));
				
				if (attachmentUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(attachmentUri, "image/*");
					intent.putExtra("mimeType", "image/*"); 
					// Read and write grants let the app chosen in the chooser open the MediaStore
					// content URI.
					intent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					String title = getString(R.string.set_as_chooser_title);					
					Intent chooser = Intent.createChooser(intent, title); // create chooser

					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					
					boolean failed = false;
					
					try {
						startActivity(chooser);
					}
					catch (ActivityNotFoundException exc) {
						failed = true;

						// When WallpaperSupport offers an alternative it is opened and the method
						// ends. Otherwise the WallpaperManager fallback below runs.
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.openFallback(this);
							return;
						}
					}
					
					if (failed) {
						// fall back to WallpaperManager
						try {
							if (path != "") {
								try {
									// The same pending-flag rule applies here: set before writing,
									// and cleared on IOException.
									wallpaperPending = true;
									InputStream ins = getResources().getAssets().open(path);
									WallpaperManager wm = WallpaperManager.getInstance(this);
									try {
										wm.setStream(ins);	
									}
									finally {
										ins.close();
									}
									
									getActivityTitleForAnalytics();
								} 
								catch (IOException e) {
									wallpaperPending = false;
									
									// display failure message
									int status = R.string.failed_to_set_wallpaper;
									CharSequence text = getText(status);
									int duration = Toast.LENGTH_LONG;
									Toast toast = Toast.makeText(this, text, duration);
									toast.show();
								}
							}
						}
						catch (NullPointerException ignored) {
							// ignore failures of the fallback
						}
					}
				}
			}
		}
	}		
}
