package jp.co.lanrano.android.app.quick;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of {@link ImageDetailActivity}: one image, loaded through the activity's ImageLoader.
 * A tap on it goes to the activity's onClick.
 */
public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_URI = "image_uri";

    /**
     * @param contentUriString the MediaStore content URI of the image
     */
    public static ImageDetailFragment newInstance(String contentUriString) {
        final ImageDetailFragment fragment = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_URI, contentUriString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ImageDetailActivity activity = (ImageDetailActivity) getActivity();
        final ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(activity);
        activity.getImageLoader().loadImage(Uri.parse(getArguments().getString(IMAGE_URI)), imageView);
        return imageView;
    }
}
