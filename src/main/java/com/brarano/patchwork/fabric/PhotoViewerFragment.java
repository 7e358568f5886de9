/*
 * Shows one gallery photo as a fragment page. newInstance packs the asset path, title, caption and
 * caption flag into the arguments Bundle. onCreateView decodes the asset into the ImageView, fills
 * the two text views and applies the flag without animation. setCaptionsVisible writes the flag
 * back into the arguments before it touches the current view, so a page whose view is built later,
 * or rebuilt from those arguments, starts in the new state.
 */
package com.brarano.patchwork.fabric;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/** One page of a gallery: the photo read from the assets, with its title and caption. */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_SHOW_CAPTION = "showCaption";

    private CaptionPrefs captionPrefs;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean showCaption, CaptionPrefs prefs) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_SHOW_CAPTION, showCaption);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        fragment.captionPrefs = prefs;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        try {
            // On an IOException the stack trace is printed and the ImageView stays empty, but the
            // title and caption are still filled in.
            InputStream input = getActivity().getAssets().open(getArguments().getString(ARG_ASSET_PATH));
            photo.setImageBitmap(BitmapFactory.decodeStream(input));
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The registration is made on the activity, so a long press on the photo opens the
        // activity's context menu, which GalleryTest's longPressOpensTheContextMenu exercises.
        getActivity().registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(getArguments().getString(ARG_CAPTION));
        showCaptions(view, getArguments().getBoolean(ARG_SHOW_CAPTION), false);
        return view;
    }

    /** Shows or hides the title and caption, fading when animate; a view made later follows it too. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(ARG_SHOW_CAPTION, visible);
        if (getView() != null) {
            showCaptions(getView(), visible, animate);
        }
    }

    private static void showCaptions(View view, boolean visible, boolean animate) {
        for (int id : new int[]{R.id.photo_title, R.id.photo_caption}) {
            View text = view.findViewById(id);
            if (animate) {
                AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                fade.setDuration(300);
                text.startAnimation(fade);
            }
            // INVISIBLE rather than GONE keeps the two text views' space in the layout while
            // hidden; with animate set, the fade runs and the visibility change is applied at the
            // same time.
            text.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
