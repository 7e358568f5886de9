/*
 * Shows the gallery's photos from the app's assets in a swipeable pager and lets the user toggle
 * captions, share the current photo or set it as wallpaper. The adapter builds one
 * PhotoViewerFragment per entry of three parallel string arrays (files, titles, captions) and
 * keeps weak references to them by position, so a caption toggle can reach pages that already
 * exist. Caption visibility lives in captionsVisible, is saved under "CaptionState" and is read by
 * every fragment the adapter creates. Sharing copies the asset into private storage and sends it
 * as a content URI. Setting a wallpaper first checks the storage permission, then either streams
 * the asset straight to WallpaperManager or saves a copy under Pictures, finds its MediaStore
 * entry and opens a "set as" chooser. A receiver for wallpaper changes shows a success toast only
 * while wallpaperPending is set.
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

/**
 * Displays a viewer with all of the photos for Photogallery_1577710007_bab32d8df1.
 *
 * @layout photo_main
 */
public class Photogallery_1577710007_bab32d8df1_Content extends AndromoActivity
	implements ViewPager.OnPageChangeListener
{
	/**
	 * Creates fragments on demand from the resource arrays and records each fragment it hands out,
	 * so the activity can change captions on pages that are already built.
	 */
	public final class PhotoPagerAdapter
		extends FragmentStatePagerAdapter
	{
		/**
		 * Keyed by page position. destroyItem clears entries but never removes them, so a lookup
		 * may return a reference whose get() is null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			// Clearing after super.destroyItem means the caption loop in onOptionsItemSelected
			// skips pages the pager has let go.
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null)
			{
				fragmentRef.clear();
			}
		}

		@Override
		public final int getCount()
		{
			// The page count comes only from the files array, but getItem indexes titles and
			// captions at the same position, so those arrays must be at least as long.
			String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1577710007_bab32d8df1_photo_files);
			return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int position)
		{
			Fragment fragment = null;
			Resources res = getResources();
			if (res != null)
			{
				String[] photoFiles    = res.getStringArray(R.array.Photogallery_1577710007_bab32d8df1_photo_files);
				String[] photoTitles   = res.getStringArray(R.array.Photogallery_1577710007_bab32d8df1_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Photogallery_1577710007_bab32d8df1_photo_captions);
				if (   photoFiles != null
					&& photoTitles != null
					&& photoCaptions != null)
				{
					// The path prefix matches getPhotoAssetPath and the two must stay in step.
					// captionsVisible and captionPrefs are read when the fragment is made, so a
					// page created later starts in the current caption state.
					fragment = PhotoViewerFragment.newInstance(
						"Photogallery_1577710007_bab32d8df1" + '/' + "gallery_2" + '/' + photoFiles[position], // asset path
						photoTitles[position],        // title
						photoCaptions[position],      // caption
						captionsVisible,              // showCaption
						captionPrefs);                // captionPrefs
				}
			}
			return fragment;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// The base adapter returns the fragment it already holds for this position, or calls
			// getItem to make one. The stale reference is cleared and replaced, so the map always
			// points at the object now shown.
			Object object = super.instantiateItem(container, position);
			if (object != null)
			{
				// The cast holds because getItem only ever creates PhotoViewerFragment instances.
				PhotoViewerFragment fragment = (PhotoViewerFragment)object;
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null)
				{
					fragmentRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}

			return object;
		}
	}

	int pendingIndex = -1;
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * When true, onCreate jumps to the page given by the "index_position" extra.
	 */
	private boolean useIntentIndex = true;
	/**
	 * Computed once per instance. When false, the wallpaper menu entries are hidden and both
	 * wallpaper routes return without doing anything.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	private boolean captionsAllowed = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It toasts only when this activity set
	 * the wallpaper through setStream, because only those routes set wallpaperPending; changes
	 * made by other apps or through the chooser are ignored.
	 */
	final class WallpaperSetReceiver
		extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set to 2 before a request; onRequestPermissionsResult matches the same value.
	 */
	private int permissionRequestCode;

	/**
	 * Set just before setStream and cleared on IOException or after the receiver has shown its
	 * toast.
	 */
	private boolean wallpaperPending = false;


	/**
	 * Field initializers run in declaration order, so captionsAllowed is already true here.
	 * onCreate overwrites this from the saved state.
	 */
	private boolean captionsVisible = captionsAllowed;
	private CaptionPrefs captionPrefs = null;

	public Photogallery_1577710007_bab32d8df1_Content()
	{
	}

	private Uri saveToPictures(int position, boolean isWallpaper)
	{
		Uri uriFile = null;
		File file = null;

		final String assetPath = getPhotoAssetPath(position);

		if (assetPath != "")
		{
			uriFile = Uri.parse(assetPath);

			if (uriFile != null)
			{
				String fileRoot = uriFile.getLastPathSegment();
				// The extension keeps its dot and runs from the last '.' on, so "rose.png" gives
				// ".png". Asset file names therefore need an extension.
				String fileExt = fileRoot.substring(fileRoot.lastIndexOf("."));

				// Image default values (overridden below if wallpaper is set)
				String defaultFileRoot = "image";
				String defaultFileExt =  ".jpg";

				if (isWallpaper)
				{
					if (   (fileRoot != null)
							&& (!"".equals(fileRoot)))
					{
						fileExt = fileRoot.substring(fileRoot.lastIndexOf("."));
					}
					else
					{
						fileRoot = defaultFileRoot;
						fileExt = defaultFileExt;
					}

					// Wallpaper copies always use the root "wallpaper" with the original
					// extension. For example, "rose.png" becomes wallpaper.png, or wallpaper1.png
					// if that exists. Plain saves keep the asset's own name.
					fileRoot = "wallpaper";
				}
				else
				{
					if (   (fileRoot == null)
							|| ("".equals(fileRoot)))
					{
						fileRoot = defaultFileRoot;
						fileExt = defaultFileExt;
					}
				}

				File dir;
				// API 8 and above ask the platform for the public Pictures folder; older builds
				// build the same path by hand. Both end in the app's subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Patchwork Fabric Ornament");
				}else{
					dir = new File(Environment.getExternalStorageDirectory()+ File.separator + "Pictures" + File.separator + "Patchwork Fabric Ornament");
				}
				// If mkdirs fails, the FileOutputStream in copyAssetToFile throws and the catch
				// below handles it.
				if (!dir.exists()){ dir.mkdirs(); } //creating the directory if it doesn't exist.

				String dirString = dir.getAbsolutePath();
				if (dirString != null)
				{
					dirString = buildUniqueFileUri(dirString, fileRoot, fileExt);
				}

				if (dirString != null) { uriFile = Uri.parse(dirString);}
				else{ uriFile = null; }

				if (uriFile != null)
				{
					file = new File(uriFile.getPath());
				}

				if (file != null)
				{
					try
					{
						// AssetManager.openFd works only on assets stored uncompressed; otherwise
						// it throws, and that lands in the catch.
						AssetFileDescriptor fileAFD = getResources().getAssets().openFd(assetPath);

						copyAssetToFile(fileAFD, file);
						// The scan request lets gallery apps and MediaStore see the new copy,
						// which findMediaStoreUri then queries.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  uriFile));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// The partial copy is dropped, so findMediaStoreUri finds no file to offer.
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		return uriFile;
	}

	private static Uri findMediaStoreUri(Context context, File mediaFile)
	{
		Uri mediaUri = null;
		String filePath = mediaFile.getAbsolutePath();
		ContentResolver cr = context.getContentResolver();
		String[] projection = { MediaStore.Images.ImageColumns._ID };
		// Look up an existing MediaStore entry for this file
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA+"=? ", new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else if (mediaFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} else {
			mediaUri = null;
		}
		if (cursor != null)
		{
			cursor.close();
		}

		return mediaUri;
	}

	private static String buildUniqueFileUri(
		String dirPath,
		String fileRoot,
		String fileExt
	){
		String uniquePath = fileRoot + fileExt;
		File tempFile = new File(dirPath, uniquePath);

		for (
			int fileNum = 1;

			tempFile.exists();

			fileNum++
		)
		{
			uniquePath = fileRoot + fileNum + fileExt;
			tempFile = new File(dirPath, uniquePath);
		}

		return "file://" + dirPath + File.separator + uniquePath;
	}

	/**
	 * With the permission already granted, it sets the current page as wallpaper at once.
	 * Otherwise it asks, first showing a rationale if the platform suggests one, and the answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void checkStoragePermissionAndSetWallpaper()
	{
		permissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and Cancel share this listener; only OK leads to a request, and
							// Cancel just closes the dialog.
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								// This was an OK button press, so request
								// the permission. Don't block the UI;
								// results are handled in the callback below.
								ActivityCompat.requestPermissions(Photogallery_1577710007_bab32d8df1_Content.this,
										                             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										                             permissionRequestCode);
							}
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		else
		{
			setWallpaperFromAsset(viewPager.getCurrentItem());
		}
	}

	/**
	 * The bounds check makes onPageScrolled's position + 1 a no-op on the last page.
	 * instantiateItem returns the page's fragment, creating it through getItem if needed, and
	 * records it in fragmentRefs.
	 */
	private void refreshFragmentAt(int position, boolean showCaption, boolean fade)
	{
		if ((position >= 0)
			&& (position < pagerAdapter.getCount()))
		{
			PhotoViewerFragment photoFragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
			if (photoFragment != null)
			{
				photoFragment.setCaptionsVisible(showCaption, fade);
			}
		}
	}

	/**
	 * Copies through 8 KiB buffered streams. A failure is printed and rethrown, so saveToPictures
	 * can delete the partial file and show a toast.
	 */
	private static void copyAssetToFile(
		AssetFileDescriptor src,
		File dst
	) throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			byte[] buffer = new byte[8 * 1024];
			int read;

			inputStream = new BufferedInputStream(src.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(dst));

			while ((read = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, read);
			}

			inputStream.close();
			outputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// The finally block closes whatever was opened when the copy stopped part way.
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}

				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	// MARK: UI support
	private void showPermissionRationale(
			    String rationale,
			    DialogInterface.OnClickListener listener)
	{
		// The same listener gets both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			    .setMessage(rationale)
			    .setPositiveButton(android.R.string.ok, listener)
			    .setNegativeButton(android.R.string.cancel, listener)
			    .create()
			    .show();
	}

	/**
	 * Copies the asset into the app's private files folder under the current time in milliseconds
	 * plus the extension (for example 12345.jpg), then shares it as a FileProviderWrapper content
	 * URI with read access granted. It returns null when sharing is off, when there is no path, or
	 * when any step throws.
	 */
	private Intent createShareIntent(int position)
	{
		Intent intent = null;
		if (shareEnabled)
		{
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");

			String assetPath = getPhotoAssetPath(position);
			if (assetPath != "")
			{
				String fileName = System.currentTimeMillis()
					+ assetPath.substring(assetPath.lastIndexOf("."));
			    File shareFile = new File(getFilesDir(), fileName);

				InputStream is = null;
				FileOutputStream fos = null;
				try
				{
					is = this.getAssets().open(assetPath);
					byte[] buffer = new byte[1024];
					fos = new FileOutputStream(shareFile);
					int read;
					// The loop ends when read returns -1 at end of stream.
					while ((read = is.read(buffer, 0, 1024)) > 0)
					{
						fos.write(buffer, 0, read);
					}
					fos.close();
					is.close();

					Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName()+".provider", shareFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				catch (Exception e)
				{
					// Any failure, including one from the URI lookup, drops the intent so callers
					// launch nothing.
					intent = null;
					try
					{
						if (fos != null)
						{
							fos.close();
						}
						if (is != null)
						{
							is.close();
						}
					}
					catch (IOException closeError)
					{
					}
				}
			}
			else
			{
				intent = null;
			}
		}
		return intent;
	}

	/**
	 * Wraps the share intent in a chooser titled share_using. A null intent passes straight
	 * through, and callers check for it before startActivity.
	 */
	private Intent createShareChooser(int position)
	{
		Intent intent = null;

		if (shareEnabled)
		{
			intent = createShareIntent(position);
			if (intent != null)
			{
				String shareChooserTitle = getString(R.string.share_using);
				intent = Intent.createChooser(intent, shareChooserTitle);
			}
		}

	    return intent;
	}

	/**
	 * Returns the empty string for an index outside the array or a blank entry, and callers treat
	 * that as "no photo".
	 */
	private String getPhotoAssetPath(int position)
	{
		String assetPath = "";

		Resources res = getResources();
		String[] photoFiles =
			res.getStringArray(R.array.Photogallery_1577710007_bab32d8df1_photo_files);

		if (   (position >= 0)
			&& (position < photoFiles.length)
			&& !"".equals(photoFiles[position]))
		{
			assetPath = "Photogallery_1577710007_bab32d8df1/gallery_2/" + photoFiles[position]; // asset path
		}

		return assetPath;
	}

	/**
	 * Uses one of two routes. setStream is used only below API 9 without "set as" support, and it
	 * marks wallpaperPending so the receiver can confirm. Every other case saves a copy and goes
	 * through the chooser.
	 */
	private void setWallpaperFromAsset(int position)
	{
		if (wallpaperEnabled)
		{
			// setStream is used directly only below API 9 and when "set as" is not
			// supported. Every other case goes through the chooser.
			if (   Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
				&& !WallpaperSupport.isSetAsSupported())
			{
				String assetPath = getPhotoAssetPath(position);

				if (assetPath != "")
				{
					try
					{
						wallpaperPending = true;
						// The stream is closed in finally even when setStream throws.
						InputStream is = getResources().getAssets().open(assetPath);
						try
						{
							WallpaperManager.getInstance(
									Photogallery_1577710007_bab32d8df1_Content.this)
									     .setStream(is);
						}
						finally
						{
							is.close();
						}

						getActivityTitleForAnalytics();
					}
					catch (IOException ioe)
					{
						wallpaperPending = false;

						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				setWallpaperViaChooser(position);
			}
		}
	}

	/**
	 * Saves a copy (wallpaperEnabled is true here, so it is named wallpaper*), looks up its
	 * MediaStore URI and launches an ACTION_ATTACH_DATA chooser with read and write grants. If
	 * nothing can handle it, it uses WallpaperSupport's fallback or, failing that, streams the
	 * asset straight to WallpaperManager.
	 */
	private void setWallpaperViaChooser(int position)
	{
		if (wallpaperEnabled)
		{
			Intent intent = null;
			String assetPath = getPhotoAssetPath(position);

			if (assetPath != "")
			{
				Uri fileUri = saveToPictures(position, wallpaperEnabled);

				Uri imageUri = findMediaStoreUri(Photogallery_1577710007_bab32d8df1_Content.this,
					new File(fileUri.getPath()));

				// If no MediaStore URI was found, nothing is launched and no message is shown.
				if (imageUri != null)
				{
					intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					String wallpaperChooserTitle = getString(R.string.set_as_chooser_title);
					intent = Intent.createChooser(intent, wallpaperChooserTitle);
					// NEW_TASK starts the chooser in its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();

					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						if (WallpaperSupport.hasFallback())
						{
							WallpaperSupport.openFallback(this);
						}
						else
						{
							try
							{
								if (assetPath != "")
								{
									try
									{
										wallpaperPending = true;
										InputStream is = getResources().getAssets().open(assetPath);
										try
										{
											WallpaperManager.getInstance(
													Photogallery_1577710007_bab32d8df1_Content.this)
													     .setStream(is);
										}
										finally
										{
											is.close();
										}

										getActivityTitleForAnalytics();
									}
									catch (IOException ioe)
									{
										wallpaperPending = false;

										Toast.makeText(this, R.string.failed_to_set_wallpaper,
												Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException npe)
							{
								// Do nothing.
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int i) { }

	/**
	 * Refreshes the page being left and the one coming in, so both halves seen during a swipe
	 * match captionsVisible, without a fade.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int offsetPixels)
	{
		refreshFragmentAt(position, captionsVisible, false);
		refreshFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		// A page was selected; drop the pager's active view
		viewPager.activeView = null;

		// Reapplies the caption state to the newly selected page.
		refreshFragmentAt(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Photogallery_1577710007_bab32d8df1_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	/**
	 * Maps the two unpinned detail styles to their pinned versions and passes any other style
	 * through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches by group id, matching the groups added in onCreateContextMenu: 1 sets the
	 * wallpaper and 3 shares. Group 2 consumes the item with no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = viewPager.getCurrentItem();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Set as wallpaper
					if (wallpaperEnabled)
					{
						checkStoragePermissionAndSetWallpaper();
					}
					break;
				case 2: // Set/Clear album cover
				{
				}
				break;
				case 3: // Share
				{
					if (shareEnabled)
					{
						Intent intent = createShareChooser(position);
						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}
				break;
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * captionsVisible and captionPrefs are set before the adapter exists, so the first pages read
	 * the right state. The receiver registered here is unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Photogallery_1577710007_bab32d8df1_activity_title);
		captionsVisible = (savedInstanceState != null)
			? savedInstanceState.getBoolean("CaptionState", true)
			: captionsAllowed;

		captionPrefs = CaptionPrefs.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts 16dp to pixels; at a density of 2.0 that is 32 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
			getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(this);

		// Jump to the photo index passed in the launching intent, if any
		if (useIntentIndex)
		{
			int position = -1;
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// The default of -1 leaves the pager on its first page.
				position = extras.getInt("index_position", -1);
			}

			if (position != -1)
			{
				// false skips the scroll animation, so the chosen photo shows at once.
				viewPager.setCurrentItem(position, false);
			}
		}

		LinearLayout layoutForAd =
			(LinearLayout)findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this,
			layoutForAd,
			AdConfig.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled)
		{
			// Group ids 1 and 3 are what onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem menuItem = null;

		// Items for disabled features are removed from the inflated menu, and Share is added in
		// code as an always-shown action.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			if (!captionsAllowed)
			{
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled)
		{
			menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layoutForAd =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this,
			layoutForAd,
			AdConfig.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.captions:
			{
				// Flips the shared flag first, so pages created later by getItem pick up the new
				// state.
				captionsVisible = !captionsVisible;
				int index = viewPager.getCurrentItem();

				// Update Fragment at current index
				refreshFragmentAt(index, captionsVisible, true);

				// Update other Fragment(s) without animation
				for (int i = 0; i < pagerAdapter.getCount(); i++)
				{
					PhotoViewerFragment photoFragment = null;
					// Missing or cleared references are skipped, so only pages that are still
					// alive change. The current page was already updated above with a fade.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null)
					{
						photoFragment = (PhotoViewerFragment) fragmentRef.get();
					}

					if (   (i != index)
						&& photoFragment != null)
					{
						photoFragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				break;
			}

			case R.id.share:
			{
				Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				break;
			}
			case R.id.set_as_wallpaper:
				checkStoragePermissionAndSetWallpaper();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause()
	{
		// Call parent first
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The value matches permissionRequestCode. An empty result array means the request was
			// cancelled, and then nothing happens.
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setWallpaperFromAsset(viewPager.getCurrentItem());
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Restored before super, with true as the default when the key is absent.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		// Call parent next
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		// Call parent first
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (outState != null)
		{
			// Read back in onCreate and onRestoreInstanceState to keep the caption state across
			// recreation.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// onCreate looks up R.id.pager and R.id.contentAdLayout in this layout, so both must exist
		// in it.
		setContentView(R.layout.photo_main);
	}
}
