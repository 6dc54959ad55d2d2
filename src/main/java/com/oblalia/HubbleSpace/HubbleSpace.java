/*
 * Pages through a remote image catalogue one page at a time. At startup a worker thread fetches
 * the page count, and its Handler fills the spinner with page numbers 1..total. Selecting a
 * spinner entry drives every page load: the page's XML is downloaded into a local file,
 * pull-parsed into HubbleImage objects, and a Handler on the main thread installs the list adapter
 * and sets the title. The Back, Next and Random buttons only move the spinner, leaving the load to
 * its listener. A shared busy flag and a progress dialog keep two loads from overlapping, and
 * tapping an item opens ImageViewer.
 */
package com.oblalia.HubbleSpace;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HubbleSpace extends Activity {
	  
	/**
	 * Replaced in onCreate by a path under the app's files directory; loadContent writes this file
	 * and ImgsParser reads it back.
	 */
	private String m_fullpath = "/data/data/com.oblalia.HubbleSpace/content.xml";
	private Activity m_me = null;
	/**
	 * List for the current page, written by the worker thread and read by the handler and the item
	 * click listener; null after a failed parse.
	 */
	private ArrayList<HubbleImage> m_imglst = null;
	private ListView m_lstview = null; 
	/**
	 * Set when a load starts and cleared in its handler; a request made while it is set is
	 * dropped, not queued.
	 */
	private boolean m_running = false;
	private ProgressDialog m_progressDialog = null;
	private ListViewAdapter m_listAdapter = null;
	private Spinner m_Spinner = null;
	private Button m_btnBack = null;
	private Button m_btnNext = null;
	private Button m_btnRandom = null;
	/**
	 * Current page, 1-based, while spinner positions are 0-based, so the spinner position is
	 * always m_page - 1.
	 */
	private int m_page = 1;
	/**
	 * Page count from the server; stays 0 until fetched, or if the fetch fails, and then the
	 * spinner is never filled.
	 */
	private int m_totalpage = 0;
	/**
	 * True until the spinner's first selection event, which picks a random starting page.
	 */
	private boolean m_firsttime = true;
	private Button m_divmobbutton = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        m_me = this;
        // Files directory is resolved at runtime, so the hardcoded default above is not used.
        m_fullpath = getFilesDir().getAbsolutePath() + "/content.xml";
        m_Spinner = (Spinner)findViewById(R.id.spinner);
        m_btnBack = (Button)findViewById(R.id.btnback);
        m_btnNext = (Button)findViewById(R.id.btnnext);
        m_btnRandom = (Button)findViewById(R.id.btnrandom);        
        m_lstview = (ListView)findViewById(R.id.listview);
        // Back only moves the spinner; the selection listener does the load, for example page 3
        // becomes page 2 at spinner position 1.
        m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				if(m_page>1){
					--m_page;
					m_Spinner.setSelection(m_page -1);
				}
			}
		});
        m_btnNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Upper bound mirrors Back's lower bound, so m_page stays within 1..m_totalpage.
				if(m_page<m_totalpage) {
					++m_page;
					m_Spinner.setSelection(m_page -1);
				}
			}
		});
        m_btnRandom.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// no pages loaded yet, nothing to pick from
				if(m_totalpage <= 0) return;
				Random random = new Random(System.currentTimeMillis());
				// With 5 pages, nextInt(5) yields 0..4, and adding 1 gives a page in 1..5.
				m_page = random.nextInt(m_totalpage) + 1;
				m_Spinner.setSelection(m_page -1);
			}
		});	

        // Only starts the fetch; the spinner is set up later, in loadTotalPage's handler, once the
        // count arrives.
        loadTotalPage();
        
        m_divmobbutton = (Button)findViewById(R.id.btndivmob);
        m_divmobbutton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				try {	        	
		        	// Tries the app store's own URI scheme first; if no activity handles it, a web
		        	// URL is tried, and if that fails too the click does nothing.
		        	String url = "market://search?q=pub:examplepub";
		        	Intent i = new Intent(Intent.ACTION_VIEW);
		        	i.setData(Uri.parse(url));
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	try {
		        		String url = "http://www.amazon.com/gp/mas/dl/android?p=com.example.spacewar.gamelite&showAll=1";
			        	Intent i = new Intent(Intent.ACTION_VIEW);
			        	i.setData(Uri.parse(url));
			        	startActivity(i);
		        	} catch (ActivityNotFoundException e2) {
		        		//market not found, do nothing
		        	}
				}
			}
		});
        
        AdView adView = (AdView)this.findViewById(R.id.ads);
        adView.loadAd(new AdRequest());

    }
    
    /**
     * Runs on the worker thread and downloads page m_page into m_fullpath. readLine drops line
     * terminators, so the saved file holds the whole response as one line. Every caught exception
     * is only printed, so the caller learns of a failure only when parsing fails.
     */
    private void loadContent() {
		String query = "http://data.example/data/hubblesite/index.php?act=docache&page=" + m_page;
		// The last page's file goes first, so a failed download leaves no file for the parser.
		new File(m_fullpath).delete();
		URL myFileUrl = null;          
		try {
			 myFileUrl = new URL(query);
			 HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();           
			 conn.setRequestMethod("GET");
			 conn.setDoOutput(true);      
			 conn.connect();
			 InputStream is = conn.getInputStream();
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			 File file = new File(m_fullpath);
	         file.createNewFile();
	         // FileOutputStream truncates any existing file, so createNewFile returning false for
	         // an existing file does no harm.
	         FileOutputStream fWriter = new FileOutputStream(file);
	        BufferedOutputStream output = new BufferedOutputStream(fWriter);
	        String chunk = null;
			while ((chunk = reader.readLine()) != null) {
				output.write(chunk.getBytes());			     
			}
			output.flush();  
			output.close();
			conn.disconnect(); 		 
		} catch (MalformedURLException e) {		
			e.printStackTrace();
		} catch (ProtocolException e) {		
			e.printStackTrace();
		} catch (IOException e) {		
			e.printStackTrace();
		} catch (NullPointerException e) {		
			e.printStackTrace();
		} catch (IllegalStateException e) {		
			e.printStackTrace();
		}
	}
    
    /**
     * Called from the spinner listener on the main thread. It shows a blocking progress dialog,
     * then downloads and parses on a worker thread, and the handler refreshes the list back on the
     * main thread.
     */
    private void updateContent() {
		if(m_running) return;
		
		m_running = true;
		m_progressDialog = null;
		m_progressDialog = ProgressDialog.show(this, "Loading", "Please wait a moment ...", true);
        m_progressDialog.show();
        
        // The Handler binds to the looper of the thread that creates it, here the main thread, so
        // handleMessage may touch views.
        final Handler handler = new Handler() {		
        	public void handleMessage(Message msg) {
        		m_progressDialog.dismiss();
        		m_running = false;
        		// set content here
        		m_listAdapter = new ListViewAdapter(HubbleSpace.this, m_me, m_imglst);
        		m_lstview.setAdapter(m_listAdapter); 
        		m_lstview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			public void onItemClick(AdapterView<?> parent, View v,
        					int position, long id) {
        				
        				HubbleImage info = m_imglst.get(position);
        				showViewer(info);				
        			}
        		});
        		
        		// For page 3 of 12 the title reads "Hubble Space - Page 3/12".
        		String title = "Hubble Space - Page " + m_page + "/" + m_totalpage;
        		m_me.setTitle(title);
            }//end handleMessage()
        };
        
    	Thread thread = new Thread() {
    		public void run() {                            	
    			loadContent(); 
    			try {
    				// If the download failed, the file is already gone, so opening it throws
    				// FileNotFoundException, an IOException, and the list becomes null.
    				m_imglst = ImgsParser();
    			} catch (XmlPullParserException e) {					
    				m_imglst = null;
    				e.printStackTrace();
				} catch (IOException e) {
					m_imglst = null;
					e.printStackTrace();
				}				
            	// The message is sent whether or not parsing succeeded, so the dialog is always
            	// dismissed and the busy flag cleared; its what value is ignored.
            	Message m = handler.obtainMessage(1);
                handler.sendMessage(m);                           	
            }
        };
        thread.start();
	}
    
    /**
     * Walks the pull events: an item start tag creates a new HubbleImage, child tags fill its
     * fields through nextText, an item end tag appends it, and the closing hubble tag stops the
     * loop. Tag names are case-sensitive, with Small, Medium and Large capitalised, and unknown
     * tags are skipped. For example, <item><id>7</id><title>X</title></item> yields one image with
     * id "7", title "X" and every other field empty.
     */
    private ArrayList<HubbleImage> ImgsParser() throws XmlPullParserException, IOException	{
    	ArrayList<HubbleImage> lstimgs = new ArrayList<HubbleImage>();
        HubbleImage q = null;     
        boolean done = false;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        FileInputStream fis = new FileInputStream(m_fullpath);
        xpp.setInput(new InputStreamReader(fis));
        // Moves past START_DOCUMENT to the first real event before the loop reads the event type.
        xpp.next();
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT && !done)	{
        	switch (eventType) {
	             case XmlPullParser.START_DOCUMENT:
	            	 break;
	             case XmlPullParser.START_TAG:	            	
	            	 String name = xpp.getName();	            	 
		             // The total tag is recognised but its text is not read; the loop simply steps
		             // over it.
		             if (name.equals("total"))	{		            	 
		             } else if (name.equals("item")) {
		            	 q = new HubbleImage();		            	 
		             } else if (name.equals("id")) {	            	
		            	 q.id = xpp.nextText();
		             } else if (name.equals("title")) {
		            	 q.title = xpp.nextText();
		             } else if (name.equals("link")) {
		            	 q.link = xpp.nextText();
		             } else if (name.equals("thumb")) {
		            	 q.thumb = xpp.nextText();
		             } else if (name.equals("Small")) {
		            	 q.small = xpp.nextText();
		             } else if (name.equals("Medium")) {
		            	 q.medium = xpp.nextText();
		             } else if (name.equals("Large")) {
		            	 q.large = xpp.nextText();
		             } else if (name.equals("pdf")) {
		            	 q.pdf = xpp.nextText();
		             } else if (name.equals("hight_quality_jpg")) {
		            	 q.hight_quality_jpg = xpp.nextText();
		             } else if (name.equals("hight_quality_tif")) {
		            	 q.hight_quality_tif = xpp.nextText();
		             } else if (name.equals("large_with_title")) {
		            	 q.large_with_title = xpp.nextText();
		             }
		             break;
	             case XmlPullParser.END_TAG:
	            	 name = xpp.getName();
	            	 if (name.equals("item")){	            	
	            		 lstimgs.add(q); 
	            	 } else if (name.equals("hubble")){
	            		 // Stops at the closing hubble tag without reading on to END_DOCUMENT.
	            		 done = true;
	            	 }
	            	 break;            
        	}
            eventType = xpp.next();            
        }
        fis.close();
        return lstimgs;
    }
    
    /**
     * Fills the spinner with "1".."total", so 3 gives "1","2","3". With 0 nothing is set, no page
     * ever loads, Back and Next do nothing and Random returns early.
     */
    private void setupSpinner(int total) {
    	if(total>0) {
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);          
    		for (int i = 1; i <= total; ++i) {            
    			adapter.add(String.valueOf(i));
    		}
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);         
    		m_Spinner.setAdapter(adapter);            
    		// The listener is attached after the adapter, and its first event is what triggers the
    		// initial page load.
    		m_Spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
    	}
    }
    
        
    
    class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {       
		public void onItemSelected(AdapterView<?> aView, View view, int position, long id) {    
            if(aView != null) {
            	// Setting the adapter fires a selection for position 0. That first event picks a
            	// random start page and moves the spinner there, and the selection change then
            	// loads the page; page 1 is already selected, so no change fires and it loads here.
            	// nextInt is safe here because the adapter is only set when m_totalpage > 0.
            	if(!m_firsttime) {
            		// Converts the 0-based spinner position back to the 1-based page number.
            		m_page  = position+1;
            		updateContent();
            	} else {        		
            		m_firsttime = false;
    				Random random = new Random(System.currentTimeMillis());
    				m_page = random.nextInt(m_totalpage) + 1;
    				m_Spinner.setSelection(m_page -1);
    				if(m_page == 1) updateContent();
            	}
            }
        }
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
    
    /**
     * Returns the whole GET response with its line breaks removed, so a reply of "42" followed by
     * a newline becomes "42". Any caught exception returns "" instead.
     */
    private String loadData(String query) {
		StringBuffer buffer = new StringBuffer();
		URL myFileUrl = null;          
		try {
			 myFileUrl = new URL(query);
			 HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();           
			 conn.setRequestMethod("GET");
			 conn.setDoOutput(true);      
			 conn.connect();
			 InputStream is = conn.getInputStream();
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			 String chunk = null;
			while ((chunk = reader.readLine()) != null) {
				buffer.append(chunk);
			}
			conn.disconnect(); 		 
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
		} catch (IllegalStateException e) {		
			e.printStackTrace();
			return "";
		}	
		return buffer.toString();
	}
    
    /**
     * Shares the busy flag and progress dialog with updateContent. A worker thread fetches the
     * page count, and the handler builds the spinner on the main thread.
     */
    private void loadTotalPage(){
    	if(m_running) return;
		m_running = true;
		m_progressDialog = null;
		m_progressDialog = ProgressDialog.show(this, "Loading", "Please wait a moment ...", true);
        m_progressDialog.show();
        final Handler handler = new Handler() {		
        	public void handleMessage(Message msg) {
        		m_progressDialog.dismiss();
        		m_running = false;
        		// Runs on the main thread, so building the spinner's adapter here is allowed to
        		// touch views.
        		setupSpinner(m_totalpage);        		
            }//end handleMessage()
        };
        Thread thread = new Thread() {
    		public void run() {                            	
    			String stotal = loadData("http://data.example/data/hubblesite/index.php?act=gettotal");
    			try {
    				// Integer.valueOf throws on "" or any non-numeric text, including surrounding
    				// spaces, and that case falls back to 0 pages.
    				m_totalpage = Integer.valueOf(stotal);    				
    			} catch (NumberFormatException e) {    				
    				m_totalpage = 0;
    				e.printStackTrace();
    			}    			
            	Message m = handler.obtainMessage(1);
                handler.sendMessage(m);                           	
            }
        };
        thread.start();
    }
    
    /**
     * Passes only the id and title extras; the other parsed fields are not sent to the viewer.
     */
    private void showViewer(HubbleImage image) {
    	Intent viewerIntent = new Intent(getBaseContext(), 
    			ImageViewer.class);
    	viewerIntent.putExtra("id", image.id);
    	viewerIntent.putExtra("title", image.title);
		startActivityForResult(viewerIntent, 1);
    }
    
    /**
     * Empty, so whatever result the viewer returns under request code 1 is discarded.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
        switch (item.getItemId()) {
        case R.id.menu_about:
            About.showAbout(this);      
            break;
        default:
        	// Items other than About fall through to the superclass, and its result is returned
        	// unchanged.
        	ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
  
}
