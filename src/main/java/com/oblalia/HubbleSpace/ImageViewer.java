/*
 * Shows one image record in a WebView. It builds seven download links from an id, asks a server
 * which of them exist, and renders a page that links to every size. Menu actions let the user pick
 * an available size to save to external storage, share as a file or share as a link; another
 * action downloads the current image to private storage and sets it as wallpaper. Each background
 * job follows one pattern: check and set m_running, show a progress dialog, work on a plain
 * Thread, then post a Message to a Handler made on the UI thread, which clears m_running,
 * dismisses the dialog and updates the screen. m_currenturl is the shared selection that the
 * dialog writes and the save, send, link and wallpaper actions read.
 */
package com.oblalia.HubbleSpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class ImageViewer  extends Activity {
	private String m_title = "";
	private String m_id = "";
	/**
	 * Parallel arrays of length seven: index i in m_imglinks, m_imgnames and m_available always
	 * refers to the same size, in the order built in onCreate.
	 */
	private String[] m_imglinks;
	private String[] m_imgnames;
	private boolean[] m_available;
	/**
	 * Busy flag shared by all four background jobs; while it is true, a new job request is ignored
	 * rather than queued.
	 */
	private boolean m_running = false;
	private ProgressDialog m_progressDialog = null;
    private WebView m_viewer = null;
    private boolean m_loaded = false;
    /**
     * Counts the available sizes seen so far, so that m_currenturl stops advancing after the
     * second available link.
     */
    private int m_counter = 0;
    /**
     * URL of the size currently shown, saved, shared or used for wallpaper; the quality dialog
     * overwrites it.
     */
    private String m_currenturl = "";
    /**
     * Target of the link around the page's main image, chosen from the largest available size.
     */
    private String m_bigimg = "";
    private String m_fullpath = "";
    private String m_wallpaperpath = "";
    private boolean m_active = false;
    /**
     * Slot index picked in the quality dialog, or -1 when nothing is picked.
     */
    private int m_currentitem = -1;
    /**
     * Selects what the quality dialog's OK button does: 0 saves, 1 shares the file, 2 shares the
     * link.
     */
    private int m_mode = 0;
    private Activity m_me = null;
    private boolean m_loadedbigimg = false;
    private Button m_divmobbutton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.imageviewer);        
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        m_me = this;
        m_fullpath = getFilesDir().getAbsolutePath() + "/";
        m_viewer = (WebView)findViewById(R.id.viewer);
        m_viewer.getSettings().setBuiltInZoomControls(true);
        
        m_viewer.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports progress from 0 to 100, while the window progress bar runs from
				// 0 to 10000, hence the factor of 100.
				m_me.setProgress(progress * 100);
			}
        });
        m_viewer.setWebViewClient(new MyWebViewClient());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	 m_title = extras.getString("title");
        	 m_id = extras.getString("id");        	
        }
        setTitle(m_title);
        // With no extras, m_id stays empty, so no links are built and no availability check runs.
        if (m_id.length()>0) {
        	m_active = true;
	        // These substrings read characters 2 to 9 of the id, so any id shorter than ten
	        // characters makes substring throw.
	        String year = m_id.substring(2, 6);
	        String idimg = m_id.substring(7, 9);
	        String iclr = m_id.substring(9, 10);
	        
	        
	        // For example, the parts "2004", "07" and "a" give "hs-2004-07-a", which each link
	        // below then extends with a size suffix.
	        String ids = "hs-"+ year + "-" + idimg + "-" + iclr;
	        m_imglinks = new String[7];
	        m_available = new boolean[7];
	        m_imgnames = new String[7];
	        m_imglinks[0] = "http://imgsrc.hubblesite.org/hu/db/images/"  +  ids + "-small_web.jpg";
	        m_imglinks[1] = "http://imgsrc.hubblesite.org/hu/db/images/"  +  ids + "-web.jpg";
	        m_imglinks[2] = "http://imgsrc.hubblesite.org/hu/db/images/"  +  ids + "-large_web.jpg";
	        m_imglinks[3] = "http://imgsrc.hubblesite.org/hu/db/images/"  +  ids + "-web_print.jpg";
	        // PDF
	        m_imglinks[4] = "http://imgsrc.hubblesite.org/hu/db/images/"  +  ids + "-pdf.pdf";
	        m_imglinks[5] = "http://imgsrc.hubblesite.org/hu/db/images/"  +  ids + "-full_jpg.jpg";
	        m_imglinks[6] = "http://imgsrc.hubblesite.org/hu/db/images/"  +  ids + "-full_tif.tif";
	        
	        
	        m_imgnames[0] = "Small";
	        m_imgnames[1] = "Medium";
	        m_imgnames[2] = "Large";
	        m_imgnames[3] = "Large with title";
	        m_imgnames[4] = "PDF";
	        m_imgnames[5] = "High quality jpg";
	        m_imgnames[6] = "High quality tif";
	        // Every size starts unavailable until the server's reply is parsed in
	        // loadAvailableImgs.
	        m_available[0] = false;
	        m_available[1] = false;
	        m_available[2] = false;
	        m_available[3] = false;
	        m_available[4] = false;
	        m_available[5] = false;
	        m_available[6] = false;
	        // Runs the availability check, which then chains into showImagePage once it finishes.
	        loadAvailableImgs();
        }
        
        m_divmobbutton  = (Button) findViewById(R.id.btndivmob);
    	// Opens a store search first; if no activity handles that, it falls back to a web URL, and
    	// if that also fails, the click does nothing.
    	m_divmobbutton.setOnClickListener(new View.OnClickListener(){
  		  public void onClick (View v){
  			  try {
  				  String url = "market://search?q=pub:studioapps";
  				  Intent i = new Intent(Intent.ACTION_VIEW);
  				  i.setData(Uri.parse(url));
  				  startActivity(i);
  			  } catch (ActivityNotFoundException e1) {
  				  try {
  	    			  String url = "http://www.amazon.com/gp/mas/dl/android?p=com.studioapps.spacewar.gamelite&showAll=1";
  	    			  Intent i = new Intent(Intent.ACTION_VIEW);
  	    			  i.setData(Uri.parse(url));
  	    			  startActivity(i);
  				  }
  				  catch (ActivityNotFoundException e2){
  				  }
  			  }
  		  }
  	  });       
              
        // Requests an ad for the layout's ad view each time the activity is created.
        AdView adView = (AdView)this.findViewById(R.id.ads);
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
    }
    
    /**
     * Blocking GET that joins the response lines with no separator between them; any of the caught
     * exceptions gives "". It is only called from the worker thread in loadAvailableImgs.
     */
    private String loadData(String url) {
        StringBuffer buffer = new StringBuffer();
        try {
            URL u = new URL(url);
            // Get a connection to that url.
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.connect();
            
            InputStream in = c.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String s = "";
            while ((s = r.readLine()) != null) {
                buffer.append(s);
            }
            c.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        } catch (ProtocolException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	return "";
        } catch (IllegalStateException e){
        	e.printStackTrace();
        	return "";
        }
        return buffer.toString();
    }

    /**
     * Checks which sizes exist without blocking the UI thread, then chains into
     * showImagePage. Does nothing while another job is running.
     */
    private void loadAvailableImgs() {
    	if (!m_running) {
			m_running = true;
			m_progressDialog = null;
			
			m_progressDialog = ProgressDialog.show(this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();
			// The Handler is created on the calling UI thread, so handleMessage runs there even
			// though the worker thread sends the message.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// This must be cleared before showImagePage is called, or that
					// method's own m_running guard would skip it.
					m_running = false;
					m_progressDialog.dismiss();					
					showImagePage();
				}
			};
				
				
				
			Thread thread = new Thread() {
				@Override
				public void run() {
					// the server answers with a comma-separated list of "true"/"false", one per image size
			    	String urlcmnd = "http://m.appdata.example/data/hubblesite/index.php?act=checkall&id=" + m_id;
			    	// On a failed request cmnddata is "", so split gives one empty entry and every
			    	// size stays unavailable.
			    	String cmnddata = loadData(urlcmnd);
			    	String[] lst = cmnddata.split(",");
			    	// Bounding by both lengths keeps a short or long reply from indexing past the
			    	// seven slots.
			    	for (int i = 0; i < lst.length && i < m_available.length; i++) {
			    		if (lst[i].compareTo("true")== 0) {
			    			m_available[i] = true;
			    			// Example: the reply "false,true,true,true,..." sets m_currenturl to
			    			// the Medium link at i=1 and then to the Large link at i=2, and stops
			    			// there, so the page shows the second available size, or the first if
			    			// only one exists.
			    			if (m_counter < 2) {
			    				m_counter++;
			    				m_currenturl = m_imglinks[i];
			    			}
			    		} else {
			    			m_available[i] = false;
			    		}			    		
			    	}
			    	
			    	//get bigimg
			    	if (m_available[5]) {
			    		m_bigimg = m_imglinks[5];
			    	} else if (m_available[2]) {
			    		m_bigimg = m_imglinks[2];
			    	} else if (m_available[6]) {
			    		m_bigimg = m_imglinks[6];
			    	} else if (m_available[3]) {
			    		m_bigimg = m_imglinks[3];
			    	} else {
			    		m_bigimg = m_imglinks[1];
			    	}
					
					//finish
					Message msg = handler.obtainMessage(1);
					handler.sendMessage(msg);
				}
			};
			thread.start();
    	}    	    	
    }
    
    
    /**
     * Returns the last path segment; for example, ".../images/hs-2004-07-a-web.jpg" gives
     * "hs-2004-07-a-web.jpg".
     */
    private String getFileName(String url) {
    	String[] lst = url.split("/");
    	return lst[lst.length-1];
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1. An IOException is logged and gives false,
     * so the caller can tell that the copy did not finish.
     */
    private boolean saveImageToFile(String url, String savepath) {
        try {            
            URL url2 = new URL(url);
            // getContent on an http URL yields the response body as an InputStream, which the cast
            // relies on.
            InputStream is = (InputStream)url2.getContent();
            OutputStream os = new FileOutputStream(savepath);
            byte[] b = new byte[1024];
            int n = is.read(b);
            // read returns -1 at end of stream; a read of 0 bytes just writes nothing and loops.
            while (n >= 0) {
                os.write(b, 0, n);
                n = is.read(b);
            }
            os.close();
            is.close();
        } catch (IOException e) {
            Log.e("IOException",e.toString());
            return false;
        }
        return true;
    }

    /**
     * Sets m_wallpaperpath under the private files dir and renders the viewer page. It downloads
     * nothing.
     */
    private void showImagePage() {
    	if (!m_running) {
    		m_running = true;
			m_progressDialog = null;
			m_progressDialog = ProgressDialog.show(this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					m_running = false;
					m_progressDialog.dismiss();
					// Clears m_loadedbigimg each time the page is rebuilt.
					m_loadedbigimg = false;
					String strhtml  = ("<html><head>" +
			                   "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
			                   "<title>Hubble Space</title></head><body>");
				    // The main image shows m_currenturl and links to m_bigimg; a click on it goes
				    // through MyWebViewClient.
				    strhtml += "<p><a href=\"" + m_bigimg + "\"><img border=\"0\" src=\"" + m_currenturl + "\"></a>";
				    strhtml += "</p>";
				    // All seven sizes are linked whether or not m_available marks them as
				    // existing.
				    strhtml += "<p><a href=\"" + m_imglinks[0] + "\">Small size</a>";
				    strhtml += "</p>";
				    strhtml += "<p><a href=\"" + m_imglinks[1] + "\">Medium size</a>";
				    strhtml += "</p>";
				    strhtml += "<p><a href=\"" + m_imglinks[2] + "\">Large size</a>";
				    strhtml += "</p>";
				    strhtml += "<p><a href=\"" + m_imglinks[3] + "\">Large with title</a>";
				    strhtml += "</p>";
				    strhtml += "<p><a href=\"" + m_imglinks[4] + "\">PDF</a>";
				    strhtml += "</p>";
				    strhtml += "<p><a href=\"" + m_imglinks[5] + "\">High quality JPG</a>";
				    strhtml += "</p>";
				    strhtml += "<p><a href=\"" + m_imglinks[6] + "\">High quality TIF</a>";
				    strhtml += "</p>";
				    strhtml += "<p>&nbsp;</p>";
				    strhtml += "</body></html>";	    	
					// The page is loaded from this string rather than from a URL, so only the
					// image sources and links touch the network.
					m_viewer.loadData(strhtml ,"text/html", "utf-8");
				}
			};
				
			Thread thread = new Thread() {
				@Override
				public void run() {					
					// Points m_wallpaperpath at the file name that setWallpaper would write into
					// the private files directory for the current image.
					String filename = getFileName(m_currenturl);
					m_wallpaperpath = m_fullpath + filename;
					//finish
					Message msg = handler.obtainMessage(1, m_wallpaperpath);
					handler.sendMessage(msg);
				}
			};
			thread.start();
    	}
    }    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.viewermenu, menu);        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = false;
    	switch (item.getItemId()) {
        case R.id.menu_setwallpaper:
        	// Wallpaper uses m_currenturl directly, with no quality dialog.
        	setWallpaper();
        	ret = true;
        	break;
        case R.id.menu_save:
        	// m_mode must be set before showLinksDialog, because the dialog's OK handler reads it
        	// later to choose the action.
        	m_mode = 0;
        	showLinksDialog();
        	ret = true;
        	break;
        case R.id.menu_shareimg:
        	m_mode = 1;
        	showLinksDialog();
        	ret = true;
        	break;
        case R.id.menu_sharelink:
        	m_mode = 2;
        	showLinksDialog();
        	ret = true;
        	break;
        case R.id.menuviewer_about:
        	About.showAbout(this);
        	ret = true;
        	break;
        default:
        	ret = super.onOptionsItemSelected(item);
        	break;
    	}
    	return ret;
    }

    /**
     * Downloads the chosen size to external storage, then offers it through a send chooser. The
     * path "false" means no storage directory was available or the download failed.
     */
    private void sendImageThread() {
    	if (!m_running) {
    		m_running = true;
			m_progressDialog = null;
			m_progressDialog = ProgressDialog.show(this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					m_running = false;
					m_progressDialog.dismiss();
					// The worker sends either the absolute file path or the literal "false" as
					// msg.obj.
					String savepath = (String)msg.obj;
					if (savepath.compareTo("false") != 0) {
						File fsend = new File(savepath);
						Uri u = Uri.fromFile(fsend);
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_SUBJECT, m_title);
						i.setType("image/jpeg");
						// The shared file is given as a file Uri under external storage.
						i.putExtra(android.content.Intent.EXTRA_STREAM, u);
						startActivity(Intent.createChooser(i, "Send mail:"));        				
					} else {
						Toast.makeText(ImageViewer.this, "Cannot send this image", Toast.LENGTH_SHORT).show();
					}
					
				}
			};
				
				
				
			Thread thread = new Thread() {
				@Override
				public void run() {
					//get dir
					File mfile = getDir();
					// "false" is the failure marker that the handler checks; it stays set when
					// getDir returns null or the download fails.
					String newpath = "false";
					if (mfile != null) {
						String filename = getFileName(m_currenturl);
						newpath = mfile.getAbsolutePath() + "/" + filename;

						//load image
						if (!saveImageToFile(m_currenturl, newpath)) newpath = "false";
					}
					//finish
					Message msg = handler.obtainMessage(1, newpath);
					handler.sendMessage(msg);
				}
			};
			thread.start();
    	}
    }
    
    
    
	/**
	 * Returns the hubble_space folder on external storage, creating it if needed; it returns null
	 * when storage is not mounted or the folder cannot be created.
	 */
	private File getDir() {
	      File rDir = null;
	      //check SD card
	      String flag = Environment.getExternalStorageState();
	      if (!Environment.MEDIA_MOUNTED.equals(flag)) {
	          return rDir;
	      }

	      //create dir
	      String newdir = Environment.getExternalStorageDirectory().getAbsolutePath();
	      rDir =  new File(newdir + "/hubble_space");
	      if (!rDir.exists()) {
	          boolean iscreated = rDir.mkdir();
	          if (!iscreated) {
	              Log.e("CREATE DIR ERROR", "Cannot create dir " + rDir.toString());
	              rDir = null;
	          }
	      }
	      
	      return rDir;
	}
    
    
    /**
     * Shares only the URL text of the current size, with the record's title as subject; nothing is
     * downloaded.
     */
    private void sendLink() {
    	Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, m_title);
        i.putExtra(Intent.EXTRA_TEXT, m_currenturl);
        startActivity(Intent.createChooser(i, "Send mail:"));        				
    }

    /**
     * Works like sendImageThread, but on success it reports the path and asks the media scanner to
     * index the file.
     */
    private void saveImageThread() {
    	if (!m_running) {
    		m_running = true;
			m_progressDialog = null;
			m_progressDialog = ProgressDialog.show(this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					m_running = false;
					m_progressDialog.dismiss();
					String savepath = (String)msg.obj;
					if (savepath.compareTo("false") != 0) {
						String strtmp = "Image was saved to: " + savepath;
						Toast.makeText(ImageViewer.this, strtmp, Toast.LENGTH_SHORT).show();
						//refresh gallery
						new MediaScannerNotifier(ImageViewer.this, savepath, "image/jpeg");
					} else {
						Toast.makeText(ImageViewer.this, "Cannot save this image", Toast.LENGTH_SHORT).show();
					}
					
				}
			};
				
				
				
			Thread thread = new Thread() {
				@Override
				public void run() {
					//get dir
					File mfile = getDir();
					String newpath = "false";
					if (mfile != null) {
						String filename = getFileName(m_currenturl);
						newpath = mfile.getAbsolutePath() + "/" + filename;

						//load image
						if (!saveImageToFile(m_currenturl, newpath)) newpath = "false";
					}
					//finish
					Message msg = handler.obtainMessage(1, newpath);
					handler.sendMessage(msg);
				}
			};
			thread.start();
    	}
    }
    
    /**
     * Lists only the available sizes; itemsid maps each list row back to its slot. For example,
     * with slots 1, 2 and 5 available, the rows are Medium, Large and High quality jpg, itemsid is
     * {1, 2, 5}, and tapping the second row sets m_currentitem to 2.
     */
    private void showLinksDialog() {
        int numavail = 0;
        for (int i = 0; i<7; i++) {
        	if (m_available[i]) numavail++;
        }
        final int[] itemsid;
        // With no available sizes, no dialog appears and the menu action does nothing.
        if (numavail > 0) {
        	CharSequence[] items = new CharSequence[numavail];
        	itemsid = new int[numavail];
        	int position = 0;
        	for (int i = 0; i<7; i++) {
            	if (m_available[i]) {
            		items[position] = m_imgnames[i];
            		itemsid[position] = i;
            		position++;
            	}
	        }
        	
	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle("Image quality");
	        // -1 means no row is preselected; m_currentitem keeps its earlier value until a row is
	        // tapped or Cancel resets it.
	        adb.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int item) {
	                m_currentitem = itemsid[item];
	            }
	        });	        
	        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   if (m_currentitem >= 0) {
	            		   // The chosen size becomes the shared selection before the action runs,
	            		   // so the save, send or link action and any later wallpaper use it.
	            		   m_currenturl = m_imglinks[m_currentitem];
	            		   if (m_mode == 0) {
	            			   saveImageThread();
	            		   } else if (m_mode == 1) {
	            			   sendImageThread();
	            		   } else if (m_mode == 2) {
	            			   sendLink();
	            		   }
	            	   }
	               }
	        });	        
	        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   m_currentitem = -1;
	            	   dialog.cancel();
	               }
	        });	        
	        adb.show();
        }	
    	
    }
    
    private void setWallpaper() {
    	if (!m_running) {
    		m_running = true;
			m_progressDialog = null;
			m_progressDialog = ProgressDialog.show(this, "Loading",
					"Please wait a moment ...", true);
			m_progressDialog.show();
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					m_running = false;
					m_progressDialog.dismiss();
					try {
			            // Decoding happens in the handler, on the UI thread, after the worker has
			            // written the file.
			            FileInputStream fis = new FileInputStream(m_wallpaperpath);
			            Bitmap bitmap = BitmapFactory.decodeStream(fis);
			            fis.close();
			            getApplicationContext().setWallpaper(bitmap);
			            MessageBox("Your wallpaper was set!");
			        } catch (FileNotFoundException e) {
			            e.printStackTrace();
			            // If the download did not produce a file, opening it fails here and the
			            // user sees this message.
			            MessageBox("Sorry, there was an error. Cannot set this image as wallpaper");
			        } catch (IOException e) {
			            e.printStackTrace();
			            MessageBox("Sorry, there was an error. Cannot set this image as wallpaper");
			        }
				}
			};
				
			Thread thread = new Thread() {
				@Override
				public void run() {					
					//load image
					String filename = getFileName(m_currenturl);
					m_wallpaperpath = m_fullpath + filename;
					// The download result is ignored; a failure shows up only when the handler
					// tries to open the file.
					saveImageToFile(m_currenturl, m_wallpaperpath);
					
					//finish
					Message msg = handler.obtainMessage(1, m_wallpaperpath);
					handler.sendMessage(msg);
				}
			};
			thread.start();
    	}
    }
    
    /**
     * Intercepts every link navigation in the viewer; returning true stops the WebView from
     * loading the URL itself and shows the generated page instead.
     */
    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// show the clicked link as a single image page
        	String strhtml  = ("<html><head>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                    "<title>Hubble Space</title></head><body>" +
                    "<p><img border=\"0\" src=\"" + url + "\"></p>");
    	    strhtml += "</body></html>";
    	    m_viewer.loadData(strhtml,"text/html", "utf-8");
        	return true;
        }
    }
    
    /**
     * Shows a titled dialog whose OK button only dismisses it.
     */
    private void MessageBox(String strMsg) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Hubble Space");
        adb.setMessage(strMsg);
        adb.setPositiveButton("OK", null);
        adb.show();
    }
}
