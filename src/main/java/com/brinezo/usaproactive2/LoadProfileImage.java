package com.brinezo.usaproactive2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a profile photo and shows it in the ImageView. Without a view, or when the photo
 * cannot be had (offline, bad address), nothing changes.
 */
public class LoadProfileImage extends AsyncTask<String, Void, Bitmap> {
	private final ImageView imageView;

	public LoadProfileImage(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Common.printToast("LoadProfileImage: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null && imageView != null) imageView.setImageBitmap(bitmap);
	}
}
