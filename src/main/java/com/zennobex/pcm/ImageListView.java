/*
 * Collects the picture files once, in the constructor, by walking the DCIM folder tree, then sorts
 * them; the adapter and the click handler both index that one list by position. A cell's thumbnail
 * is decoded each time the grid asks for it, with no cache. The listener has to be set before the
 * grid can be clicked, because the click handler calls it without a check.
 */
package com.zennobex.pcm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A grid of small thumbnails of the pictures (jpg, jpeg and png) in the shared DCIM folder and its
 * sub-folders. Clicking one hands its absolute path to the listener.
 */
public class ImageListView extends GridView
{
	public interface PictureClickListener
	{
		void onPictureClick(String filename);
	}

	private static final int THUMB_SIZE = 64;

	private final ArrayList<File> aPictures = new ArrayList<File>();
	private PictureClickListener oListener = null;

	public ImageListView(Context context)
	{
		super(context);
		findPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		// Files compare by their path strings, so the grid follows the sorted order of the full
		// paths.
		Collections.sort(aPictures);

		// AUTO_FIT fits as many 64-pixel columns as the grid's width allows.
		setColumnWidth(THUMB_SIZE);
		setNumColumns(AUTO_FIT);
		setAdapter(new BaseAdapter()
		{
			public int getCount()
			{
				return aPictures.size();
			}

			public Object getItem(int position)
			{
				return aPictures.get(position);
			}

			public long getItemId(int position)
			{
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A recycled cell is always one of this adapter's own ImageViews, so the cast
				// holds.
				ImageView image = (convertView != null) ? (ImageView)convertView : new ImageView(getContext());
				image.setLayoutParams(new GridView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageBitmap(decodeThumbnail(aPictures.get(position).getAbsolutePath()));
				return image;
			}
		});

		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				oListener.onPictureClick(aPictures.get(position).getAbsolutePath());
			}
		});
	}

	public void setOnPictureClickListener(PictureClickListener listener)
	{
		oListener = listener;
	}

	private void findPictures(File dir)
	{
		File[] files = dir.listFiles();
		// listFiles gives null for a folder that cannot be read, or for a path that is not a
		// folder, which ends that branch of the walk.
		if(files == null)
		{
			return;
		}
		for(File file : files)
		{
			// Lower-casing lets names such as .JPG or .Png match too.
			String name = file.getName().toLowerCase();
			if(file.isDirectory())
			{
				findPictures(file);
			}
			else if(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
			{
				aPictures.add(file);
			}
		}
	}

	/**
	 * Decodes the picture scaled down by a power of two to about the thumbnail's size, so a large
	 * photo is never decoded whole.
	 */
	private static Bitmap decodeThumbnail(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call decodes no pixels and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the sample size while the shorter side, divided by the next size, is still at
		// least a thumbnail. For a 4000x3000 photo, 3000 divided by 2, 4, 8, 16 and 32 stays at or
		// above 64, but 3000/64 is 46, so the size stops at 32 and the bitmap is about 125x93. A
		// file whose bounds cannot be read reports -1 for both sides, so the loop does not run.
		while(Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMB_SIZE)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
