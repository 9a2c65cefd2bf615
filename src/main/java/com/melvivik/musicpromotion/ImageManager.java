/*
 * Puts a URL's image into an ImageView. It takes the bitmap from a process-wide cache when
 * present; otherwise it shows a placeholder and a progress bar while an AsyncTask downloads and
 * decodes the image. Only images that decode are cached, so a URL that fails is fetched again on
 * every call. If the ImageView's tag is a URL, a result for a different URL is not shown.
 */
package com.melvivik.musicpromotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvivik.musicvaultfree.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Shows the image at a URL in an ImageView, fetching it off the UI thread once.
public class ImageManager {

	// images fetched so far, by URL
	static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * The context is not kept. The only state the class shares is the static cache.
	 */
	public ImageManager(Context context) {
	}

	public void displayImage(String url, Activity activity, ImageView imageView, ProgressBar progress) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			progress.setVisibility(View.GONE);
		} else {
			// placeholder until the image arrives
			imageView.setImageResource(R.drawable.defaultpic);
			progress.setVisibility(View.VISIBLE);
			// A new task starts on each cache miss, so two rows with the same uncached URL each
			// download it.
			new LoadImage(imageView, progress).execute(url);
		}
	}

	private class LoadImage extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;
		ProgressBar progress;
		String url;

		LoadImage(ImageView imageView, ProgressBar progress) {
			this.imageView = imageView;
			this.progress = progress;
		}

		@Override
		protected Bitmap doInBackground(String... link) {
			url = link[0];
			try {
				InputStream is = new URL(url).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (bitmap != null)
					cache.put(url, bitmap);
				return bitmap;
			} catch (Exception e) {
				Log.e("log_tag", "Error loading image " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// a recycled row is tagged with another URL by now
			Object tag = imageView.getTag();
			// A null tag accepts any result. For example, a row retagged "b" while "a" is still
			// loading leaves its view alone when "a" arrives; the displayImage call for "b" sets
			// that view.
			if (tag == null || url.equals(tag)) {
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
				// The progress bar is hidden even when decoding gave null, which leaves the
				// placeholder in place.
				progress.setVisibility(View.GONE);
			}
		}
	}
}
