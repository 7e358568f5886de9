/*
 * Shows the photos of one gallery as swipeable pages, each a PhotoViewerFragment that
 * PhotoPagerAdapter builds from three parallel string arrays: asset file names, titles and
 * captions. A caption-visibility flag is shared by every page: the options menu toggles it, the
 * instance state keeps it under "CaptionState", and refreshFragment plus the adapter's
 * weak-reference map push it to live fragments. Sharing copies the current asset into the app's
 * files folder and offers it through a FileProvider URI. Setting a wallpaper first checks
 * write-storage permission. It then either exports the asset to public Pictures, registers it with
 * MediaStore and opens an ACTION_ATTACH_DATA chooser, or streams the asset into WallpaperManager
 * directly; a receiver registered in onCreate and unregistered in onDestroy confirms that direct
 * set with a toast.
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
import android.content.res.AssetManager;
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

/**
 * The activity listens to its own pager, so pages that scroll into view always match
 * captionsVisible.
 */
public class Photogallery_1577710644_38172fe43a_Content extends AndromoActivity
		implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so every instance shares one helper; here it is used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int selectedIndex = -1;
	/**
	 * When true, onCreate opens the page given by the launching intent's "index_position" extra.
	 */
	private boolean applyIndexFromIntent = true;

	/**
	 * Fixed when the activity is built; when false, the wallpaper menu item and context entry are
	 * removed and applyWallpaper and startSetAsIntent do nothing.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	/**
	 * Holds request code 2 so the rationale dialog's callback asks with the same code that
	 * onRequestPermissionsResult handles.
	 */
	private int permissionRequestCode;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the captions toggle; a fresh launch also starts from
	 * this value.
	 */
	private boolean captionsDefault = true;

	/**
	 * Final, so the same instance registered in onCreate is the one unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set just before a direct WallpaperManager set and reset on IOException; the receiver toasts
	 * only while it is true and then clears it.
	 */
	private boolean awaitingWallpaperResult = false;

	private boolean captionsVisible = captionsDefault;
	/**
	 * Filled in onCreate and handed to every fragment from getItem, so pages must not be built
	 * before onCreate has run.
	 */
	private CaptionPrefs settings = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		this.setToolbarTitle( R.string.Photogallery_1577710644_38172fe43a_activity_title );

		// On recreation the saved flag wins, with true when the key is missing; a fresh launch
		// uses captionsDefault.
		captionsVisible =
				savedInstanceState != null ?
						savedInstanceState.getBoolean( "CaptionState", true ) :
						captionsDefault;

		// Fetched before the adapter exists, so getItem never passes a null settings object to a
		// new page.
		settings = CaptionPrefs.getInstance( this );

		// Registration here pairs with unregisterReceiver in onDestroy; skipping either side leaks
		// or throws.
		IntentFilter filter = new IntentFilter( Intent.ACTION_WALLPAPER_CHANGED );
		registerReceiver( wallpaperReceiver, filter );

		pagerAdapter = new PhotoPagerAdapter( getSupportFragmentManager() );

		viewPager = (com.brarano.patchwork.fabric.PhotoViewPager) findViewById( R.id.pager );

		// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
		// px.
		int offset = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics() );
		viewPager.setPageMargin( offset );
		viewPager.setAdapter( pagerAdapter );
		viewPager.setOnPageChangeListener( this );

		// An absent extra or a value of -1 leaves the pager on page 0; any other index jumps there
		// without a scroll animation.
		if ( applyIndexFromIntent )
		{
			Bundle extras = getIntent().getExtras();
			int index = -1;

			if ( extras != null )
			{
				index = extras.getInt( "index_position", -1 );
			}

			if ( index != -1 )
			{
				viewPager.setCurrentItem( index, false );
			}
		}

		// The same ad slot is loaded again from onDelayedAdLoad.
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.CONTENT );

	}

	@Override
	public final void onPageScrolled( int position, float positionOffset, int offsetPixels )
	{
		// Mid-swipe both this page and the next one can be visible, so both get the current
		// caption state without animation. On the last of 5 pages, position + 1 is 5, which
		// refreshFragment skips by its bounds check.
		refreshFragment( position, captionsVisible, false );
		refreshFragment( position + 1, captionsVisible, false );
	}

	@Override
	public final void onPageSelected( int position )
	{
		// Clears the pager's activeView before the newly selected page is refreshed.
		viewPager.activeView = null;

		refreshFragment( position, captionsVisible, false );
	}

	@Override
	public final void onPageScrollStateChanged( int state )
	{

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Photogallery_1577710644_38172fe43a_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId()
	{
		// Swaps the two unpinned detail styles for their pinned forms; any other style passes
		// through unchanged.
		int resId = super.getDetailOverridesResId();

		if ( resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage )
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if ( resId == R.style.DetailOverrides_UnpinnedNoImage )
			resId = R.style.DetailOverrides_PinnedNoImage;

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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable( this, "material" );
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

	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// A current item of -1 falls through to the base class without touching the gallery.
		int index = viewPager.getCurrentItem();

		if ( index == -1 )
			return super.onContextItemSelected( menuItem );

		final Intent intent;

		// Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share; group 2 is consumed
		// with no action.
		switch ( menuItem.getGroupId() )
		{
			case 1:
				if ( wallpaperEnabled )
					setAsWallpaperWithPermission();
				return true;

			case 2:
				return true;

			case 3:

				if ( shareEnabled )
				{
					// A null chooser, which comes from an empty path or a failed copy, means
					// nothing is launched but the item is still consumed.
					intent = buildShareChooser( index );
					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				return true;

			default:
				return super.onContextItemSelected( menuItem );
		}
	}

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.photo_viewer_options_menu, menu );

		if ( menu != null )
		{
			if ( !captionsDefault )
			{
				// Captions are disabled, so remove the option from the menu:
				menu.removeItem( R.id.captions );
			}

			if ( !wallpaperEnabled )
			{
				// Wallpaper option has been suppressed
				menu.removeItem( R.id.set_as_wallpaper );
			}
		}

		// Share is added in code rather than from the menu resource, with group 0 and id
		// R.id.share, which onOptionsItemSelected handles; it always shows on the toolbar with an
		// icon.
		if ( shareEnabled )
		{
			MenuItem shareItem = menu.add( 0, R.id.share, 0, R.string.options_menu_share );

			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}

		return super.onCreateOptionsMenu( menu );
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        // Entries all use item id 0, so onContextItemSelected tells them apart by group id only.
        if (wallpaperEnabled)
         menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);

    }

    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.CONTENT );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver( wallpaperReceiver );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled;

		switch ( item.getItemId() )
		{
			// The current page animates to the new caption state. Other pages that are still
			// alive are updated without animation. Pages whose weak reference was cleared
			// or collected are skipped, and they pick up captionsVisible from getItem when
			// recreated.
			case R.id.captions:

				// The flag flips first so pages that getItem recreates later start in the new
				// state.
				captionsVisible = !( captionsVisible );

				int currentIndex = viewPager.getCurrentItem();

				refreshFragment( currentIndex, captionsVisible, true );

				// Walks every position, not just live ones; positions never instantiated have no
				// map entry and are skipped.
				for ( int index = 0; index < pagerAdapter.getCount(); index++ )
				{
					Fragment fragment = null;
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get( index );
					if ( fragmentRef != null )
					{
						fragment = fragmentRef.get();
					}

					// Casting a null reference is allowed, so cleared or missing entries reach the
					// null check below.
					PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
					if ( index != currentIndex && photoFragment != null )
					{
						photoFragment.setCaptionsVisible( captionsVisible, false );
					}
				}

				handled = true;
				break;

			case R.id.share:
				// No shareEnabled check is needed here because buildShareChooser applies it and
				// returns null when sharing is off.
				Intent shareChooser = buildShareChooser( viewPager.getCurrentItem() );
				if ( shareChooser != null )
				{
					startActivity( shareChooser );
				}
				handled = true;
				break;

			case R.id.set_as_wallpaper:
				// The item is only in the menu when wallpaperEnabled, and applyWallpaper checks
				// the flag again.
				setAsWallpaperWithPermission();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected( item );
				break;
		}

		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
			case 2:

				// Code 2 comes from setAsWallpaperWithPermission. On a grant it applies the page
				// that is current when the result arrives; a denial or empty result does nothing.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					applyWallpaper( viewPager.getCurrentItem() );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		if ( savedInstanceState != null )
		{
			// Mirrors the read in onCreate with the same key and default, so the flag holds the
			// saved value even when this runs after onCreate.
			captionsVisible = savedInstanceState.getBoolean( "CaptionState", true );
		}

		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Written under "CaptionState", the key that onCreate and onRestoreInstanceState read
		// back.
		if ( outState != null )
			outState.putBoolean( "CaptionState", captionsVisible );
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
		setContentView( R.layout.photo_main );
	}

	/**
	 * Copies photo i out of the assets into the public Pictures folder and asks the media scanner
	 * to index it. Returns the destination URI, or null when the photo path is empty. When
	 * isWallpaper is true the base name is "wallpaper", so repeated exports give wallpaper.jpg,
	 * wallpaper1.jpg and so on.
	 */
	private Uri exportPhoto( int i, boolean isWallpaper )
	{
		Uri artDestinationUri = null; // Destination for the image.

		File artDirectory, artFile = null;

		// getPhotoPath gives an asset-relative path, or an empty string for an index out of range
		// or a blank entry.
		String artPath = getPhotoPath( i );

		if ( artPath != "" )
		{
			Uri artSourceUri = Uri.parse( artPath );

			if ( artSourceUri != null )
			{
				String artFileName = artSourceUri.getLastPathSegment();
				// The extension keeps its dot: "rose.jpg" yields ".jpg".
				String artExt = artFileName.substring( artFileName.lastIndexOf( "." ) ); // Image extension.
				String baseName;

				if ( isWallpaper )
				{
					// Use a different filename for set as wallpaper
					if ( artFileName != null && !"".equals( artFileName ) )
					{
						baseName = "wallpaper";
						artExt = artFileName.substring( artFileName.lastIndexOf( "." ) );
					}
					else
					{
						baseName = "wallpaper";
						artExt = ".jpg";
					}
				}
				else if ( artFileName != null && !"".equals( artFileName ) )
				{
					baseName = artFileName;
				}
				else
				{
					baseName = "image";
					artExt = ".jpg";
				}

				// Determine the folder to write the file to:
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
				{
					artDirectory =
							new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), File.separator + "Patchwork Fabric Ornament" );
				}
				else
				{
					artDirectory =
							new File( Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Patchwork Fabric Ornament" );
				}

				// Creates the whole folder tree on the first export.
				if ( !artDirectory.exists() )
					artDirectory.mkdirs();

				String destination = artDirectory.getAbsolutePath();

				if ( destination != null )
				{
					String destinationPath = uniqueFileName( destination, baseName, artExt );

					if ( destinationPath != null )
					{
						artDestinationUri = Uri.parse( destinationPath );

						if ( artDestinationUri != null )
						{
							artFile = new File( artDestinationUri.getPath() );
						}
					}
				}

				if ( artFile != null )
				{
					try
					{
						AssetFileDescriptor fd = this.getResources().getAssets().openFd( artPath );
						copyAsset( fd, artFile );

						// Let any media scanners pick up the latest image:
						sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, artDestinationUri ) );

					}
					catch ( java.io.IOException e )
					{
						e.printStackTrace();
						// Drop the partial copy, so findOrInsertMediaUri finds no file to offer:
						artFile.delete();
						Toast.makeText( this, R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG ).show();
					}
				}
			}
		}

		return artDestinationUri;
	}

	/**
	 * Returns a MediaStore content URI for the file. If a row whose DATA column equals the
	 * absolute path exists, its id is appended to the base URI, so id 42 gives
	 * EXTERNAL_CONTENT_URI/42. Otherwise, if the file exists, it inserts a row with that path and
	 * returns the insert result; otherwise it returns null.
	 */
	private static Uri findOrInsertMediaUri( Context ctx, File f )
	{
		ContentResolver r = ctx.getContentResolver();
		String absolutePath = f.getAbsolutePath();

		// Is it already registered in the media store?
		Cursor cursor =
				r.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }
								, MediaStore.Images.Media.DATA + "=? "
								, new String[] { absolutePath }
								, null
				);


		// The cursor is closed on both the found and the not-found branch before anything else
		// happens.
		if ( cursor != null && cursor.moveToFirst() )
		{
			int id = cursor.getInt( cursor.getColumnIndex( MediaStore.Images.Media._ID ) );
			cursor.close();
			return Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf( id ) );
		}

		if ( cursor != null )
		{
			cursor.close();
		}

		if ( f.exists() )
		{
			ContentValues values = new ContentValues();
			values.put( MediaStore.Images.Media.DATA, absolutePath );

			return r.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					, values );
		}

		return null;
	}

	private static String uniqueFileName( String path, String baseName, String ext )
	{
		String fileName = baseName + ext;
		int index = 0;

		// The loop body is empty; the update clause both builds the next name and the next File to
		// test.
		for ( File f = new File( path, fileName );
		      f.exists();
		      fileName = baseName + ++index + ext, f = new File( path, fileName )
				)
			;

		return "file://" + path + File.separator + fileName;
	}


	private void setAsWallpaperWithPermission()
	{
		// Stored before any branch so the dialog callback, which runs later, reads the same code.
		permissionRequestCode = 2;

		// Three outcomes: explain first and then ask, ask directly, or apply at once when already
		// granted.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{

				showPermissionRationale( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// The same listener serves both buttons, so only OK triggers the request;
						// Cancel just dismisses.
						if ( which == DialogInterface.BUTTON_POSITIVE )
						{
							ActivityCompat.requestPermissions(
									Photogallery_1577710644_38172fe43a_Content.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode );
						}
					}
				} );
			}
			else
			{
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2 );
			}
		}
		else
		{
			int i = viewPager.getCurrentItem();
			applyWallpaper( i );
		}
	}

	/**
	 * Sets caption visibility on the page at index, ignoring indexes outside the adapter's count.
	 * instantiateItem returns the existing fragment or builds one through getItem; going through
	 * the adapter override also records it in fragmentRefs.
	 */
	private void refreshFragment( int index, boolean visible, boolean animate )
	{
		if ( index >= 0 && index < pagerAdapter.getCount() )
		{
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem( this.viewPager, index );
			if ( fragment != null )
			{
				fragment.setCaptionsVisible( visible, animate );
			}
		}
	}

	/**
	 * Copies the asset in 8 KB chunks, then closes input and output in finally; closing the
	 * buffered output flushes its last chunk. Any IOException is printed and rethrown, so
	 * exportPhoto's catch deletes the file and shows the toast.
	 */
	private static void copyAsset( AssetFileDescriptor src, File destination ) throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		// 8kb
		byte[] buff = new byte[ 8192 ];
		int len;

		try
		{
			inputStream = new BufferedInputStream( src.createInputStream() );
			outputStream = new BufferedOutputStream(
					new FileOutputStream( destination ) );

			// read returns -1 at end of stream, and only the bytes read, len, are written from
			// each chunk.
			while ( ( len = inputStream.read( buff ) ) != -1 )
			{
				outputStream.write( buff, 0, len );
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if ( inputStream != null )
					inputStream.close();

				if ( outputStream != null )
					outputStream.close();

			}
			catch ( IOException e )
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	private void showPermissionRationale( String message,
	                                      DialogInterface.OnClickListener listener )
	{
		// Both buttons share one listener; its which argument tells them apart.
		AlertDialog dialog = new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.create();

		dialog.show();
	}

	private Intent buildShareIntent( int i )
	{
		Intent shareIntent = null;
		
		if (shareEnabled)
		{
			shareIntent = new Intent( Intent.ACTION_SEND );
			shareIntent.setType( "image/*" );

			String imagePath = getPhotoPath( i );

			if ( imagePath != "" )
			{
				// The extension keeps its dot and the name is the current milliseconds, so an
				// asset ending in .png becomes <millis>.png and repeated shares do not overwrite
				// each other.
				String ext = imagePath.substring( imagePath.lastIndexOf( "." ) );
				String fileName = System.currentTimeMillis() + ext;

				// The copy lives in the app's private files folder; the FileProvider URI under the
				// package name plus ".provider", with the read-grant flag, lets the receiving app
				// open it.
				File f = new File( getFilesDir(), fileName );
				InputStream inStream = null;
				FileOutputStream output = null;

				try
				{
					AssetManager assetManager = getAssets();
					inStream = assetManager.open( imagePath );
					byte[] buffer = new byte[ 1024 ];
					int read;
					output = new FileOutputStream( f );

					// Stops when read returns 0 or -1.
					while ( ( read = inStream.read( buffer, 0, buffer.length ) ) > 0 )
					{
						output.write( buffer, 0, read );
					}

					output.close();
					inStream.close();
	
					Uri uri = FileProviderWrapper.getUriForFile( getApplicationContext(), getPackageName() + ".provider", f );
	
					shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
					shareIntent.putExtra( Intent.EXTRA_STREAM, uri );
	
				}
				catch ( Exception e )
				{
					// Any failure, from a missing asset to a FileProvider error, yields null so
					// callers launch nothing; the streams are then closed on a best-effort basis.
					shareIntent = null;

					try
					{
						if ( output != null )
							output.close();

						if ( inStream != null )
							inStream.close();
					}
					catch ( IOException closeError )
					{
					}
				}
			}
			else
			{
				shareIntent = null;
			}
		}

		return shareIntent;
	}

	/**
	 * Wraps the share intent in a chooser titled share_using; a null from buildShareIntent passes
	 * through as null.
	 */
	private Intent buildShareChooser( int i )
	{
		Intent shareIntent = null;
		
		if (shareEnabled)
		{
			shareIntent = buildShareIntent( i );
		
			if ( shareIntent != null )
			{
				shareIntent = Intent.createChooser( shareIntent
						, getString( R.string.share_using ) );
			}
		}
		
		return shareIntent;
	}

	/**
	 * Builds the asset path for photo i under the gallery_7 folder. A negative index, one past the
	 * array or a blank array entry gives an empty string, which callers treat as nothing to do.
	 */
	private String getPhotoPath( int i )
	{
		Resources resources = getResources();
		String[] files = resources.getStringArray( R.array.Photogallery_1577710644_38172fe43a_photo_files );

		String path = "";

		if ( i >= 0 && i < files.length && !"".equals( files[ i ] ) )
		{
			path = "Photogallery_1577710644_38172fe43a/gallery_7/" + files[ i ];
		}

		return path;
	}

	/**
	 * Uses the set-as chooser on GINGERBREAD and newer, or when WallpaperSupport reports it
	 * supported; other devices get the asset streamed straight into WallpaperManager.
	 */
	private void applyWallpaper( int i )
	{
		if ( wallpaperEnabled )
		{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
					WallpaperSupport.isSetAsSupported() )
			{
				startSetAsIntent( i );

			}
			else
			{
				// Older devices: set the wallpaper directly from the asset.

				String imagePath = getPhotoPath( i );
				InputStream is;

				if ( imagePath != "" )
				{
					try
					{
						// Raised before setStream so the ACTION_WALLPAPER_CHANGED broadcast that
						// follows triggers the success toast.
						awaitingWallpaperResult = true;

						Resources r = getResources();
						AssetManager mgr = r.getAssets();
						is = mgr.open( imagePath );
						try
						{
							WallpaperManager.getInstance( this ).setStream( is );
						}
						finally
						{
							// Closed in finally so the asset stream is released even when
							// setStream throws.
							is.close();
						}

						getActivityTitleForAnalytics();
					}
					catch ( IOException e )
					{
						awaitingWallpaperResult = false;
						Toast.makeText( this, R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG ).show();
					}
				}
			}
		}
	}

	private void startSetAsIntent( int i )
	{
		Intent setAsIntent = null;

		if ( wallpaperEnabled )
		{
			String imagePath = getPhotoPath( i );

			if ( imagePath != "" )
			{
				// Save the image to external storage and register it
				// with the media store.

				Uri wallpaperUri = exportPhoto( i, wallpaperEnabled );

				File destination = new File( wallpaperUri.getPath() );

				// Turns the exported file into a MediaStore content URI for the receiving app; a
				// null result means the file is missing and no chooser is shown.
				Uri uriToFile = findOrInsertMediaUri( this, destination );

				if ( uriToFile != null )
				{

					setAsIntent = new Intent( Intent.ACTION_ATTACH_DATA );
					setAsIntent.setDataAndType( uriToFile, "image/*" );
					// Repeats the MIME type as a "mimeType" extra alongside setDataAndType.
					setAsIntent.putExtra( "mimeType", "image/*" );
					setAsIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

					Intent chooserIntent = Intent.createChooser( setAsIntent, getString( R.string.set_as_chooser_title ) );
					// Adds NEW_TASK to the chooser so it starts as a new task.
					chooserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

					getActivityTitleForAnalytics();

					try
					{
						startActivity( chooserIntent );
					}
					catch ( ActivityNotFoundException notFoundEx )
					{
						// When no activity handles the chooser, a WallpaperSupport fallback is
						// opened if one exists; otherwise the asset is set directly, as in
						// applyWallpaper's older-device branch.
						if ( WallpaperSupport.hasFallback() )
						{
							WallpaperSupport.openFallback( this );
						}
						else
						{
							try
							{
								if ( imagePath != "" )
								{
									awaitingWallpaperResult = true;

									Resources r = getResources();
									AssetManager mgr = r.getAssets();
									InputStream is = mgr.open( imagePath );
									try
									{
										WallpaperManager.getInstance( this ).setStream( is );
									}
									finally
									{
										is.close();
									}

									getActivityTitleForAnalytics();
								}
							}
							catch ( IOException e )
							{
								awaitingWallpaperResult = false;
								Toast.makeText( this, R.string.failed_to_set_wallpaper, android.widget.Toast.LENGTH_LONG ).show();
							}
							catch ( NullPointerException nullRefEx )
							{
							}
						}
					}
				}
			}
		}
	}

	/**
	 * FragmentStatePagerAdapter with one page per photo. fragmentRefs maps each position to a weak
	 * reference, so the activity can reach live pages without keeping them alive; instantiateItem
	 * records the reference and destroyItem clears it.
	 */
	public final class PhotoPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
	{
		public PhotoPagerAdapter( FragmentManager fm )
		{
			super( fm );
		}

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		@Override
		public final void destroyItem( ViewGroup container, int position, Object object )
		{
			super.destroyItem( container, position, object );

			WeakReference<Fragment> fragmentRef = fragmentRefs.get( position );

			if ( fragmentRef != null )
			{
				fragmentRef.clear();
			}
		}

		@Override
		public final int getCount()
		{
			// The count comes from the file-name array; titles and captions are indexed in
			// parallel, so they must be at least as long.
			return getResources().getStringArray( R.array.Photogallery_1577710644_38172fe43a_photo_files ).length;
		}

		@Override
		public final Fragment getItem( int index )
		{
			Fragment fragment = null;
			Resources r = getResources();
			if ( r != null )
			{
				String[] fileNames = r.getStringArray( R.array.Photogallery_1577710644_38172fe43a_photo_files );
				String[] titles = r.getStringArray( R.array.Photogallery_1577710644_38172fe43a_photo_titles );
				String[] captions = r.getStringArray( R.array.Photogallery_1577710644_38172fe43a_photo_captions );

				if ( fileNames != null && titles != null && captions != null )
				{
					// Builds the same path as getPhotoPath, but without its blank-entry check.
					String filePath = "Photogallery_1577710644_38172fe43a/gallery_7/" + fileNames[ index ];

					// captionsVisible is read when the page is built, so pages created after a
					// toggle start in the new state.
					fragment = PhotoViewerFragment.newInstance( filePath, titles[ index ], captions[ index ], captionsVisible,  settings );
				}
			}

			return fragment;
		}

		@Override
		public final Object instantiateItem( ViewGroup container, int position )
		{
			Object object = super.instantiateItem( container, position );

			if ( object != null )
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentRef = fragmentRefs.get( position );

				if ( fragmentRef != null )
				{
					// Clears any older reference for this position before putting the new one, so
					// the map never points at a replaced fragment.
					fragmentRef.clear();
				}

				fragmentRefs.put( position, new WeakReference<Fragment>( fragment ) );
			}

			return object;
		}
	}

	/**
	 * Inner class, so it reads and clears the activity's awaitingWallpaperResult; broadcasts that
	 * arrive while the flag is false produce no toast.
	 */
	final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive( Context c, Intent i )
		{
			if ( awaitingWallpaperResult )
			{
				Toast.makeText( c, R.string.wallpaper_set_successfully, android.widget.Toast.LENGTH_LONG ).show();
				awaitingWallpaperResult = false;
			}
		}
	}
}
