/*
 * Displays one media item as a page with a title, a description and an image. create copies the
 * item's fields into the argument Bundle, onCreate reads them back into fields, and onCreateView
 * fills the layout from those fields. A null URL shows only "Loading...". HTML items show their
 * preview image and open the URL when tapped; other types load the URL itself as the image and
 * hide the video_link_play_image view.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.base.R;
import com.drarivio.entity.Image;
import com.drarivio.media.DrarivioMedia;
import com.drarivio.widget.DrarivioImageView;

public class MediaPagerFragment extends Fragment {
  public static final String ARG_MEDIA = "media";

  private static final String ARG_NAME = "name";
  private static final String ARG_DESCRIPTION = "description";
  private static final String ARG_URL = "url";
  private static final String ARG_IMAGE_URL = "image_url";
  private static final String ARG_MIME_TYPE = "mime_type";

  /**
   * All null until onCreate, and they stay null when the fragment has no arguments.
   */
  private String name, description, url, imageUrl, mimeType;

  public static MediaPagerFragment create(DrarivioMedia media) {
      return create(media.getName(), media.getDescription(), media.getPath(), media.getImageUrl(), media.getMimeType());
  }

  /**
   * Any of the values may be null; onCreateView hides the title or message for a null name or
   * description.
   */
  public static MediaPagerFragment create(String name, String description, String url, String imageUrl, String mimeType) {
    MediaPagerFragment f = new MediaPagerFragment();
    Bundle args = new Bundle();
    args.putString(ARG_NAME, name);
    args.putString(ARG_DESCRIPTION, description);
    args.putString(ARG_URL, url);
    args.putString(ARG_IMAGE_URL, imageUrl);
    args.putString(ARG_MIME_TYPE, mimeType);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments()!=null) {
      name = getArguments().getString(ARG_NAME);
      description = getArguments().getString(ARG_DESCRIPTION);
      url = getArguments().getString(ARG_URL);
      imageUrl = getArguments().getString(ARG_IMAGE_URL);
      mimeType = getArguments().getString(ARG_MIME_TYPE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_media_pager, container, false);

    TextView title = (TextView)v.findViewById(android.R.id.title);
    TextView message = (TextView)v.findViewById(android.R.id.message);
    DrarivioImageView image = (DrarivioImageView)v.findViewById(android.R.id.icon);
    // A null URL is treated as a placeholder page: only the title is set and no image is loaded.
    if(url==null) {
        title.setText("Loading...");
    } else {
        if (name==null) title.setVisibility(View.GONE); else title.setText(name);
        if (description==null) message.setVisibility(View.GONE); else message.setText(description);
        if ("text/html".equals(mimeType)) {
            // HTML media shows its preview image and opens the link when tapped
            if (imageUrl != null) image.setDrarivioImage(new Image(imageUrl.hashCode(), 0L, imageUrl));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });
        } else {
            // Non-HTML items use the media URL itself as the image source.
            image.setDrarivioImage(new Image(url.hashCode(), 0L, url));
            v.findViewById(R.id.video_link_play_image).setVisibility(View.GONE);
        }
        // Runs for both branches; for HTML items without a preview URL it is called on an image
        // that was never given one.
        mImageLoader.loadImage(image, null);
    }

    return v;
  }

}
