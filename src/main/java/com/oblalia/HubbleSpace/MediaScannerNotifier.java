/*
 * Asks the system media scanner to index one file so it appears in media listings. The constructor
 * stores the path and type and connects; the scan starts in the connected callback, and the
 * completion callback disconnects.
 */
package com.oblalia.HubbleSpace;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	  private MediaScannerConnection m_connection = null;
	  private String m_path = "";
	  private String m_mimeType = "";
	  
	  public MediaScannerNotifier(Context context, String path, String mimeType) {
	    m_path = path;
	    m_mimeType = mimeType;
	    m_connection = new MediaScannerConnection(context, this);
	    m_connection.connect();
	  }

	  public void onMediaScannerConnected() {
		  m_connection.scanFile(m_path, m_mimeType);
	  }

	  public void onScanCompleted(String path, Uri uri) {
	    m_connection.disconnect();
	  }
}
