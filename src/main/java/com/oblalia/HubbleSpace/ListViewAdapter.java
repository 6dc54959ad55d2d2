/*
 * Fills a ListView with one row per HubbleImage, reusing inflated rows through a ViewHolder kept
 * in each row's tag. getView sets the title and a placeholder at once. It starts a background
 * download only when the thumbnail's url differs from the url its ImageView is tagged with.
 * loadThumbnail decodes the bytes on a thread and hands the Bitmap to a Handler on the UI thread,
 * which applies it only if the ImageView still carries that url. The list is held by reference,
 * not copied.
 */
package com.oblalia.HubbleSpace;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The main screen's rows: one per image of the page, with its title and its thumbnail, which is
 * downloaded off the UI thread and shows default_pic until it arrives. A null list (the page could
 * not be read) gives no rows.
 */
public class ListViewAdapter extends BaseAdapter {
	/**
	 * May be null, which getCount turns into zero rows; getItem and getView index it directly, so
	 * they rely on the ListView asking only for positions below getCount.
	 */
	private ArrayList<HubbleImage> m_imglst = null;
	private LayoutInflater m_inflater = null;

	/** context and activity are both the main screen; its inflater builds the rows. */
	public ListViewAdapter(Context context, Activity activity, ArrayList<HubbleImage> imglst) {
		m_imglst = imglst;
		m_inflater = activity.getLayoutInflater();
	}

	public int getCount() {
		return m_imglst == null ? 0 : m_imglst.size();
	}

	public Object getItem(int position) {
		return m_imglst.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id names a place in the list, not a particular
		// image.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated without attaching it, because the ListView attaches it itself. Its
		// two child views are cached in a holder, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.listview, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			// A recycled row brings back the holder that was stored when it was first inflated.
			holder = (ViewHolder)convertView.getTag();
		}
		HubbleImage image = m_imglst.get(position);
		holder.title.setText(image.title);
		// The thumbnail's tag is the url it shows or is loading; a row laid out again keeps it.
		if (!image.thumb.equals(holder.thumbnail.getTag())) {
			holder.thumbnail.setTag(image.thumb);
			// The placeholder hides the bitmap of the row's previous image until the new one
			// arrives.
			holder.thumbnail.setImageResource(R.drawable.default_pic);
			loadThumbnail(holder.thumbnail, image.thumb);
		}
		return convertView;
	}

	private void loadThumbnail(final ImageView thumbnail, final String url) {
		// Created on the UI thread, so handleMessage may touch the view.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// the row may show another image by now
				if (msg.obj != null && url.equals(thumbnail.getTag())) {
					// A null bitmap, from a failed download or undecodable bytes, leaves
					// default_pic in place.
					thumbnail.setImageBitmap((Bitmap)msg.obj);
				}
			}
		};
		// Each load runs on its own thread. Results that arrive after the row has moved on are
		// dropped by the tag check in handleMessage.
		Thread thread = new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream is = new URL(url).openStream();
					// decodeStream gives null for bytes it cannot decode; that null is passed on
					// like a failed download.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A message is sent even when bitmap is null; handleMessage never reads the what
				// code 1.
				handler.sendMessage(handler.obtainMessage(1, bitmap));
			}
		};
		thread.start();
	}
}
