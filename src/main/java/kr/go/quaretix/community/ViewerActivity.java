/*
 * Shows a document that the server converts into page images, with controls to move between pages.
 * onCreate reads the file identifiers from the launching intent and calls loadPage. loadPage runs
 * BitmapLoadTask against the convert endpoint, which returns the current page's bitmap along with
 * a hash and a result code in its response headers. After the first page succeeds, PageInfoTask
 * polls the same endpoint about a second after each reply, sending that hash, until its CONVERTED
 * header is something other than FALSE. The navigation buttons and the page list change
 * currentPage and call loadPage again, and both tasks share the hash, page and loading-flag
 * fields.
 */
package kr.go.quaretix.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.app.Activity;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.HttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kr.go.quaretix.community.config.ServerUrls;

public class ViewerActivity extends Activity
{
	/**
	 * This one endpoint serves both the page-image requests and the page-info polls, and the
	 * FPAGEINFO form field tells them apart.
	 */
	static final String convertUrl = (ServerUrls.baseUrl+"/convert.jsp");
	
    /**
     * Set in onCreate, and used by the Toasts and by the page list adapter.
     */
    public static Context appContext;
    public ProgressBar progressBar;

    private BitmapLoadTask imageTask;

	private TouchImageView pictureView=null;
	private Button pageInfoButton;

	/**
	 * The page number is 1-based, and each request sends the value it holds when the request is
	 * built.
	 */
	private int currentPage = 1;
    /**
     * "-1" is sent until the first image response supplies a HASHCODE header, and every later
     * request reuses the stored value.
     */
    private String fileHash = "-1";
	/**
	 * It stays at 1 until a poll reports TOTAL_PAGE, so next and end refuse to move before then.
	 */
	private int totalPages = 1;
	
	private Handler handler = new Handler();
	/**
	 * True until the first successful page starts polling, or until the user leaves. It makes sure
	 * polling is started at most once.
	 */
	private boolean keepLoading = true;
	
	private String filePath;
	private String fileName;
	private String fileExt;
    private String serviceId;
    private String uniqueId;
	
    private Dialog pageDialog;
    private ArrayAdapter<String> pageAdapter;
	
	private void updatePageText()
	{
		// A count below 1, for example a reported TOTAL_PAGE of 0, leaves the previous text in
		// place. For page 3 of 12 the text reads "3/12".
		if (totalPages < 1) return;
		pageInfoButton.setText(currentPage+"/"+totalPages);
	}
	
	/**
	 * Each tick starts a fresh task, since an AsyncTask instance can run only once. The delay is
	 * 1000 ms on the main-thread handler. Once the viewer is closing, no tick is posted.
	 */
	public void loadPageInfoDelayed() {
		if (isFinishing()) return;
		handler.postDelayed(new Runnable() {
			public void run() {
				new PageInfoTask().execute();
			}
		}, 1000);
	}

	/**
	 * Asks the server whether the conversion is finished and how many pages there are, and
	 * schedules the next poll itself until the answer is final.
	 */
	public class PageInfoTask extends AsyncTask<Void, Void, String>
	{
        @Override
		protected String doInBackground(Void... params)
		{
            HttpClient http = new DefaultHttpClient();
			
			HttpPost httpPost = new HttpPost(convertUrl);			
            HttpResponse httpresponse = null;
            UrlEncodedFormEntity urlEntity = null;
            
            try
            {
                        httpPost.addHeader("User-Agent", "android");
                        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");        
                        httpPost.addHeader("Keep-Alive", "FALSE");
                        httpPost.addHeader("Expires", "-1");        
                        httpPost.addHeader("cache-control", "no-cache");
                        
                        List<BasicNameValuePair> arguments = new ArrayList<BasicNameValuePair>();
                        arguments.add(new BasicNameValuePair("FFILEPATH",filePath));
                        arguments.add(new BasicNameValuePair("FFILENAME",fileName));
                        arguments.add(new BasicNameValuePair("FEXT",fileExt));
                        // This reads the shared page field from the background thread at the
                        // moment the request is built.
                        arguments.add(new BasicNameValuePair("FPAGE_NO",Integer.toString(currentPage)));
                        // This is the hash taken from the latest image response, which ties this
                        // poll to that conversion.
                        arguments.add(new BasicNameValuePair("FHASHCODE",fileHash));    
				// TRUE asks for page information rather than an image.
				arguments.add(new BasicNameValuePair("FPAGEINFO","TRUE"));

                        arguments.add(new BasicNameValuePair("FSERVICE_ID",serviceId));
                        arguments.add(new BasicNameValuePair("FUNIQUE_ID",uniqueId));

                        urlEntity = new UrlEncodedFormEntity(arguments, "UTF-8");
                        
                        httpPost.setEntity(urlEntity);
                        
				    httpresponse = http.execute(httpPost);
				    final int imageStatus = httpresponse.getStatusLine().getStatusCode();
					if (imageStatus == HttpStatus.SC_OK)
					{
						Header[] headers = httpresponse.getAllHeaders();
						String result=null;

						// Headers are scanned in order, so if CONVERTED repeats, the last value
						// wins. TOTAL_PAGE is written straight into totalPages, which changes the
						// navigation bounds at once.
						for(Header h:headers){
							final String name = h.getName();
							if(name.equals("CONVERTED")){								
								result = h.getValue();
							} else if(name.equals("TOTAL_PAGE")){
								totalPages = Integer.parseInt(h.getValue());
							} else if(name.equals("RESULT_DEBUG"))
							{
								// debug header is ignored here
							}
						}

						// This is null when the reply carries no CONVERTED header, and
						// onPostExecute treats null as a reason to poll again.
						return result;
					}
                        else {
                            Log.w("ImageDownloader", "Error " + imageStatus + " while retrieving bitmap from " + convertUrl);
                            return null;
                        }
		}
		catch (IOException e) {
			// After aborting, control reaches the final return null, so a network failure simply
			// leads to another poll.
			httpPost.abort();
		}
		finally {
			// Each poll has its own client; its connection is released here.
			http.getConnectionManager().shutdown();
		}
		return null;		
		}

        @Override
        protected void onPostExecute(String result)
        {
			// A failed or empty poll is retried after the one-second delay, and there is no limit
			// on how many times.
			if(result==null){
				loadPageInfoDelayed();
				return;
			}

			if(result!=null){
				// "FALSE" means the conversion is still running, so the count is shown and polling
				// continues. Any other value ends the polling.
				if(result.equals("FALSE")){
					//페이지 정보 생성 중
					updatePageText();
					loadPageInfoDelayed();
				}else{
					//페이지 정보 화면에 업데이트
					handler.removeMessages(0);
					// This is the final refresh, and no further poll is scheduled on this branch.
					updatePageText();
				}
			}			
		}
	}
	/**
	 * 뷰를 클릭하면 show/hide를 토글한다.
	 */
	public void togglePageBars()
	{
		// The title bar's current state decides the new state of both bars. For example, if the
		// title bar is GONE, both bars become VISIBLE, whatever the bottom bar showed before.
		LinearLayout barForm = (LinearLayout) findViewById(R.id.album_title_form);
		LinearLayout bottomForm = (LinearLayout) findViewById(R.id.album_bottom_form);

		int vis = (barForm.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;

		barForm.setVisibility(vis);
		bottomForm.setVisibility(vis);
	}

	/**
	 * The parameter carries message text. Cancel closes the whole viewer, while the dialog stays
	 * cancelable so that back only dismisses it.
	 */
	public void showNotice(String img)
	{
		final Dialog dialog = new Dialog(ViewerActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.satviewer_noty_info_popup);
		dialog.setCancelable(true);

		TextView messageView = (TextView)dialog.findViewById(R.id.noty_view);
		messageView.setText(img);

		Button cancelBtn = (Button)dialog.findViewById(R.id.noti_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				// Clearing the flag and the handler's messages before finish keeps a finished
				// viewer from starting more loading.
				keepLoading = false;
				handler.removeMessages(0);

				dialog.dismiss();
				finish();
			}
		});
		
		dialog.show();
	}
	
	public void showPageList()
	{
	    // It builds one label per page from totalPages, for example "1 page" through "12 page" for
	    // 12 pages. Each call creates a new adapter and a new dialog.
	    ArrayList<String> pages = new ArrayList<String>();
	    int i;
	    for (i = 0; i < totalPages; i++) {
	      pages.add(Integer.toString(i+1) + " page");
	    }
	    
	    pageAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_list_item_1, pages);

	    pageDialog = new Dialog(ViewerActivity.this);
	    
	    pageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    
	    pageDialog.setContentView(R.layout.satviewer_page_info_popup);
	    pageDialog.setCancelable(true);

	    ListView listView = (ListView)pageDialog.findViewById(R.id.page_list_view);
	    listView.setAdapter(pageAdapter);	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
		    
                    // The list position is 0-based, so tapping the third row selects page 3.
                    // Choosing the page already shown only closes the dialog and does not reload.
                    if (currentPage != position + 1) {
                        currentPage = position + 1;
                        loadPage();
                    }
		    pageDialog.dismiss();
			
		}    	
	    });	    
	    
	    Button cancelBtn = (Button)pageDialog.findViewById(R.id.page_list_cancel_btn);
	    cancelBtn.setOnClickListener(new View.OnClickListener()
	    {			
		public void onClick(View v)
		{		    
		  pageDialog.dismiss();
		}
	    });
	    
	    pageDialog.show();	    
	}

	public void loadPage()
	{
		// The counter and the spinner are updated before the request, and the task's onPostExecute
		// hides the spinner again.
		updatePageText();

		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		ImageLoader loader = new ImageLoader();
		loader.load(convertUrl, pictureView);		
	}
	@Override
	public void onBackPressed()
	{
		// The superclass finishes the activity, and the flags then stop any poll that would
		// otherwise be scheduled.
		super.onBackPressed();
        keepLoading = false;
				handler.removeMessages(0);
	}
	@Override  
    public void onConfigurationChanged(Configuration newConfig) 
    {   
		// This only delegates to the superclass.
		super.onConfigurationChanged(newConfig);
    }   
	   
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each new instance overwrites the static reference.
		appContext = this;
		setContentView(R.layout.satviewer_activity_viewer);

		FrameLayout body = (FrameLayout) findViewById(R.id.body);
		
		pictureView = (TouchImageView) findViewById(R.id.touch_picture);
		progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		pageInfoButton = (Button)findViewById(R.id.page_info_btn);
		
		Intent i = getIntent();
        filePath = i.getStringExtra("FFILEPATH");
        fileName = i.getStringExtra("FFILENAME");
        fileExt = i.getStringExtra("FEXT");
		serviceId = i.getStringExtra("FSERVICE_ID");
		uniqueId = i.getStringExtra("FUNIQUE_ID");
                // The total is reset before the first load, so navigation stays limited to page 1
                // until polling reports a count.
                totalPages = 1;
		// The first request starts before the listeners below are attached, and it uses the extras
		// just read.
		loadPage();
        

		TextView titleView = (TextView)findViewById(R.id.doc_title);
		titleView.setText(fileName);		

		// Taps on the background and on the picture both toggle the bars.
		body.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				togglePageBars();
			}
		});
		
		pictureView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				togglePageBars();
			}
		});

		ImageView backBtn = (ImageView) findViewById(R.id.album_back_button);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// This does the same stopping as onBackPressed before closing.
				keepLoading = false;
		                handler.removeMessages(0);
				finish();
			}
		});

		LinearLayout first = (LinearLayout) findViewById(R.id.btn_first_layout);
		first.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				// On page 1 nothing reloads, and a first-page Toast is shown instead.
				if (currentPage > 1) {
					currentPage = 1;
					loadPage();
				} else {	        		   		         
                    Toast.makeText(appContext, "첫 페이지입니다.", Toast.LENGTH_LONG).show();
                }
			}
		});

		LinearLayout prev = (LinearLayout) findViewById(R.id.btn_prev_layout);
		prev.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				if (currentPage > 1) {
					currentPage--;
					loadPage();
				} else {	        		   		         
                    Toast.makeText(appContext, "첫 페이지입니다.", Toast.LENGTH_LONG).show();
                }
			}
		});

		LinearLayout next = (LinearLayout) findViewById(R.id.btn_next_layout);
		next.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				// The upper bound is totalPages, so before any TOTAL_PAGE arrives, next shows the
				// last-page Toast even if the document has more pages.
				if (currentPage < totalPages) {
					currentPage++;		
					loadPage();
				} else {
                    Toast.makeText(appContext, "마지막 페이지입니다.", Toast.LENGTH_LONG).show();
                }
			}
		});
		
		LinearLayout end = (LinearLayout) findViewById(R.id.btn_end_layout);
		end.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				if (currentPage < totalPages) {
					currentPage = totalPages;		
					loadPage();
				} else {
                    Toast.makeText(appContext, "마지막 페이지입니다.", Toast.LENGTH_LONG).show();
                }
			}
		});
		
		pageInfoButton.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				showPageList();
			}
		});
	}
	
	/**
	 * Ties an image view to its pending download through a placeholder drawable, so that a later
	 * load can find and cancel the earlier one.
	 */
	public class ImageLoader
    {      
        /**
         * Returns false only when the view's current task has the same url, in which case no new
         * task starts. Otherwise it cancels any other task and returns true.
         */
        private boolean cancelPotentialLoad(String url, ImageView imageView)
        {
            BitmapLoadTask bitmapTask = getTaskFromView(imageView);
        
            if (bitmapTask != null)
            {
                String bitmapUrl = bitmapTask.url;
                if ((bitmapUrl == null) || (!bitmapUrl.equals(url)))
                {
                    bitmapTask.cancel(true);
                }
                else
                {
                    return false;
                }
            }
            return true;           
        }
        /**
         * Returns null for a null view, or when the view shows anything other than an
         * AsyncDrawable.
         */
        private BitmapLoadTask getTaskFromView(ImageView imageView)
        {
            if (imageView != null)
            {
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof AsyncDrawable)
                {
                    AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
                    return downloadedDrawable.getTask();
                }
            }
            
            return null;
        }
       
        public void load(String url, ImageView imageView)
        {
            if (cancelPotentialLoad(url, imageView))
            {
                // The field keeps a reference to the most recently started task.
                imageTask = new BitmapLoadTask(url, imageView);
                AsyncDrawable downloadedDrawable = new AsyncDrawable(imageTask);
                // The placeholder must be installed before execute, because onPostExecute accepts
                // a result only if the view still holds this task's drawable.
                imageView.setImageDrawable(downloadedDrawable);
                imageTask.execute(url);
            }
        }
        /**
         * A transparent drawable that marks which task owns the view. It holds the task only
         * weakly, so the view does not keep a finished task alive.
         */
        public class AsyncDrawable extends ColorDrawable
        {
            private final WeakReference<BitmapLoadTask> taskRef;
        
            public AsyncDrawable(BitmapLoadTask task)
            {
                super(Color.TRANSPARENT);
                taskRef = new WeakReference<BitmapLoadTask>(task);
            }
                
            public BitmapLoadTask getTask()
            {
                return taskRef.get();
            }            
        }
    }
	
	public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * A weak reference, so a pending download does not keep the view alive.
		 */
		private WeakReference<ImageView> imageRef;

		public String url;

	       /**
	        * It starts empty, and onPostExecute shows a notice for any value other than
	        * ERROR_NONE, so a reply without a RESULT header still shows a notice.
	        */
	       private String resultMessage="";

		public BitmapLoadTask(String url, ImageView imageView)
		{
			super();
			imageRef = new WeakReference<ImageView>(imageView);
		}
        
		/**
		 * The same lookup as in ImageLoader, used in onPostExecute to check that this task still
		 * owns the view.
		 */
		private BitmapLoadTask getTaskFromView(ImageView imageView)
       	{
        	if (imageView != null)
           	{
            		Drawable drawable = imageView.getDrawable();
           		if (drawable instanceof ImageLoader.AsyncDrawable)
               		{
                		ImageLoader.AsyncDrawable downloadedDrawable = (ImageLoader.AsyncDrawable)drawable;
                		return downloadedDrawable.getTask();
               		}
           	}            
           	return null;
       	}

		@Override
		protected Bitmap doInBackground(String... params)
		{
				return downloadBitmap(params[0]);
		}

		Bitmap downloadBitmap(String url)
		{
                	// A 20 000 ms limit, used for both the connection and the socket timeout.
                	final int TIMEOUT = 20 * 1000;
                	HttpClient httpClient = new DefaultHttpClient();
                	httpClient.getParams().setParameter("http.protocol.expect-continue", Boolean.FALSE);
                	httpClient.getParams().setParameter("http.connection.timeout", Integer.valueOf(TIMEOUT));
                	httpClient.getParams().setParameter("http.socket.timeout", Integer.valueOf(TIMEOUT));
                	HttpPost httpPost = new HttpPost(url);
                	HttpResponse httpresponse = null;

			HttpEntity httpentity = null;

			UrlEncodedFormEntity urlEntity = null;
                	
                
            try{
                        httpPost.addHeader("User-Agent", "android");
                        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");    
                        httpPost.addHeader("Keep-Alive", "FALSE");
                        httpPost.addHeader("Expires", "-1");        
                        httpPost.addHeader("cache-control", "no-cache");
                        
                        List<BasicNameValuePair> arguments = new ArrayList<BasicNameValuePair>();
                        arguments.add(new BasicNameValuePair("FFILEPATH",filePath));
                        arguments.add(new BasicNameValuePair("FFILENAME",fileName));
                        arguments.add(new BasicNameValuePair("FEXT",fileExt));
                        arguments.add(new BasicNameValuePair("FPAGE_NO",Integer.toString(currentPage)));
                        arguments.add(new BasicNameValuePair("FHASHCODE",fileHash));
                        // FALSE asks for the page image rather than page information.
                        arguments.add(new BasicNameValuePair("FPAGEINFO","FALSE"));
                        arguments.add(new BasicNameValuePair("FSERVICE_ID",serviceId));
                        arguments.add(new BasicNameValuePair("FUNIQUE_ID",uniqueId));

			Log.i("SATViewer", arguments.toString());
			
                        urlEntity = new UrlEncodedFormEntity(arguments, "UTF-8");
                        
                        httpPost.setEntity(urlEntity);
                        
				    httpresponse = httpClient.execute(httpPost);
				    final int imageStatus = httpresponse.getStatusLine().getStatusCode();
					if (imageStatus == HttpStatus.SC_OK)
					{
						Header[] headers = httpresponse.getAllHeaders();						
						
						for(Header h:headers){
							final String name = h.getName();

							// The hash is stored in the activity field, so the polls and the next
							// image requests send it back.
							if(name.equals("HASHCODE")){
								fileHash = h.getValue();
							} else if(name.equals("RESULT")){
								Log.i("SATViewer", "RESULT : "+h.getValue());
								// The server's result code, which onPostExecute compares with
								// ERROR_NONE.
								resultMessage = h.getValue();
							} else if(name.equals("RESULT_DEBUG"))
							{
								Log.i("SATViewer", "RESULT_DEBUG : "+h.getValue());
							}
						}						
					}
                                	else
                                	{
                                		// Returning here leaves resultMessage unchanged, so the
                                		// notice still appears.
                                		Log.w("ImageDownloader", "Error " + imageStatus + " while retrieving bitmap from " + url);
                                		return null;
                                	}
				

					// The body is decoded only after all headers have been read and the status was
					// 200.
					httpentity = httpresponse.getEntity();
					if (httpentity != null) // 이미지를 받아오면
					{
						InputStream imageStream = null;
						try
						{
							imageStream = httpentity.getContent();
							// The wrapper makes skip requests move fully forward, so the decoder
							// can jump over data in the network stream.
							return BitmapFactory.decodeStream(new SkippingInputStream(imageStream));
						}
						finally
						{
							// The stream is closed and the entity consumed even when decoding
							// throws.
							if (imageStream != null)
							{
								imageStream.close();
							}
							httpentity.consumeContent();
						}
					}
					} catch(UnsupportedEncodingException e) {
							// Each failure kind stores its own message, which onPostExecute then
							// shows in the notice.
							resultMessage = "CONNECTION FAILED1";
						e.printStackTrace();
						httpPost.abort();
					} catch(ClientProtocolException e) {
							resultMessage = "CONNECTION FAILED2";
						e.printStackTrace();
						httpPost.abort();
					} catch(IOException e) {
							resultMessage = "CONNECTION FAILED3";
						e.printStackTrace();
						httpPost.abort();
					}
		
			// Reached after a caught failure or when the reply has no entity, and it yields a null
			// bitmap.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A cancelled task never draws a bitmap, even if the download finished.
			if (isCancelled())
			{
				bitmap = null;
			}

			if (imageRef != null)
			{
				ImageView imageView = imageRef.get();
				BitmapLoadTask bitmapTask = getTaskFromView(imageView);
                
				// Only the task that is still installed on the view sets the bitmap and hides the
				// spinner, so results from older pages are dropped.
				if (this == bitmapTask)
				{
					imageView.setImageBitmap(bitmap);
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
			}
		
			// A null message is replaced by a fixed fallback text.
			if (resultMessage == null){
                resultMessage = "????????? ??\ufffd\ufffd?\ufffd\ufffd???????\ufffd\ufffd?????. ?????? ??? ??\ufffd\ufffd?? ????????\ufffd\uc8fc??\ufffd\ufffd??.";}
			// Any result other than ERROR_NONE, including an empty one, opens the notice, whose
			// cancel button closes the viewer.
			if (!resultMessage.equals("ERROR_NONE"))
			{
				showNotice(resultMessage);
			}
			else if (keepLoading)
			{
				// Clearing the flag first means page-info polling starts only after the first
				// successful page.
				keepLoading = false;
				loadPageInfoDelayed();
			}
		}

		@Override
		protected void onPreExecute() {
			// This only delegates to the superclass.
			super.onPreExecute();
		}
		
		/**
		 * Passes reads through unchanged and only changes how skip works.
		 */
		class SkippingInputStream extends FilterInputStream
		{
			public SkippingInputStream(InputStream in)
			{
				super(in);
			}
			
			@Override
			public long skip(long total) throws IOException
			{
				long cur = 0;
				
				// This repeats until the requested count is reached. When the underlying skip
				// returns 0, it reads one byte instead, and it stops only at the end of the
				// stream. For example, skip(10) with underlying results 4, then 0 followed by a
				// successful read, then 5 gives 4, 5 and 10.
				while(cur<total)
				{
					long skipped = in.skip(total-cur);
					if(skipped==0L)
					{
						int b = read();
						if(b<0) break;
						else skipped = 1;
					}
					cur+=skipped;
				}
				// The result is less than total only when the end of the stream was reached first.
				return cur;
			}
		}		
	}
}
