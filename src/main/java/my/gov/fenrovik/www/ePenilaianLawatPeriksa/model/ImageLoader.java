/*
 * Loads images into ImageViews off the UI thread, keying each request by the local path when it is
 * non-empty and by the remote url otherwise. DisplayImage serves a hit from the memory cache at
 * once; on a miss it submits a PhotosLoader to a one-thread executor. The loader calls getBitmap,
 * which reads a stored file or downloads the image (when DataType is "1" it also saves the
 * download to a dated folder and records it in the database), caches the result and posts a
 * BitmapDisplayer to the Handler. The imageViews map keeps the latest key per view, so results for
 * a view that has since been rebound are dropped.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;

public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Keyed by the same path-or-url key as imageViews; emptied by clearCache and when a load hits
     * OutOfMemoryError.
     */
    private MemoryCache memoryCache=new MemoryCache();
    /**
     * Maps each view to the key it was last asked to show. Keys are weak, so views no longer
     * referenced elsewhere drop out. It is synchronized because the worker thread reads it while
     * the UI thread writes it.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * One worker thread, so loads run one at a time in the order they were queued.
     */
    private ExecutorService executorService; 
    private Func mFunc;
    private DBHelper mDBHelper;
    private Context mContext;
    private SessionManager mSession;
    private Integer deviceWidth;
    private Integer deviceHeight;   
    
    final int stub_id=R.drawable.ic_broke_image;
    
    public ImageLoader(Context context){
    	mContext = context;
    	mSession = new SessionManager(mContext);
    	mFunc = new Func(mContext);
    	mDBHelper = DBHelper.getInstance(mContext);
        executorService=Executors.newFixedThreadPool(1);

		Point size = mFunc.getWindowSize();
			deviceWidth = size.x;
			deviceHeight = size.y;
    }
    
    /**
     * Must be called on the UI thread because it changes views. path must not be null; "" means
     * "no local path", in which case url is the key.
     */
    public void DisplayImage(String url, String path, ImageView imageView, ProgressBar progressBar)
    {
    	Bitmap bitmap;
    	
		// This key choice must match the one in PhotosLoader.run and imageViewReused, or cached
		// bitmaps and reuse checks would not line up.
		if(!path.equals("")){
			imageViews.put(imageView, path);
			bitmap=memoryCache.get(path);
		}else{
			imageViews.put(imageView, url);
			bitmap=memoryCache.get(url);
		}

		
        if(bitmap != null)
        {
        	Integer bitmapWidth = bitmap.getWidth();
        	Integer bitmapHeight = bitmap.getHeight();  

        	
        	LinearLayout.LayoutParams llParams;
        	 // The view fills the parent's width and takes the height that keeps the bitmap's
        	 // aspect ratio at deviceWidth, but never less than deviceWidth. Example with
        	 // deviceWidth 1080: a 600x400 bitmap gives 400*1080/600 = 720 < 1080, so the height
        	 // is 1080; a 400x800 bitmap gives 2160, which is used.
        	 if((bitmapHeight*deviceWidth/bitmapWidth) < deviceWidth ){
        		 llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, deviceWidth);
             }else{
            	 llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (bitmapHeight*deviceWidth/bitmapWidth));
             }
        	 llParams.setMargins(0, 0, 0, 10);
        	 llParams.gravity = Gravity.CENTER;
             
        	progressBar.setVisibility(View.GONE);
        	imageView.setLayoutParams(llParams);
        	imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            // The view stays hidden behind the progress bar until BitmapDisplayer runs for this
            // request.
            queuePhoto(url, path, imageView, progressBar);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }
    }
        
    private void queuePhoto(String url, String path, ImageView imageView, ProgressBar progressBar)
    {
        PhotoToLoad p=new PhotoToLoad(url, path, imageView, progressBar);
        
        	executorService.submit(new PhotosLoader(p));
    }
    
    /**
     * Runs on the worker thread. It tries the stored file first (DataType "1" and a non-empty
     * path). It returns the broken-image drawable if the file is missing and there is no url.
     * Otherwise it falls through to the download.
     */
    private Bitmap getBitmap(String url, String path, ImageView imageView) 
    {
	    // Read once so the folder name, file name and database PhotoPath all use the same stamp.
	    String lsCurDateStamp = mFunc.getCurDateStamp();
    	String lsPath = DBHelper.ImagesStorageDir;
    	File mediaStorage = new File(lsPath);
		String picturePath;
		File pictureFile = null;
		
	    if (mSession.getFDataType().equals("1") & !path.equals("")) {
			
	    	//retrieve from sdcard
			String dirName = path.substring(0,8);

			File mediaStorageDir = new File(mediaStorage, dirName);

			if (mFunc.isExternalStorageAvailable()){
				// Create the storage directory if it does not exist
				if (! mediaStorageDir.exists()){
					if (! mediaStorageDir.mkdirs()){
						Log.d(TAG, "Failed to create directory");
					}
				}
			}
			
		    // path already holds its folder part, as written to PhotoPath below, so the file is
		    // base/path.jpg.
		    picturePath = mediaStorage.getPath() + File.separator + path + ".jpg";
			pictureFile = new File(picturePath);
	    	
			if (pictureFile.exists()){
				imageView.setTag(path);
				return decodeFile(pictureFile);
			}else if(url.equals("")){
				return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_broke_image);
			}	
	    }
	        
        // Reached when not in DataType "1" mode, when path is empty, or when the stored file is
        // missing and url is non-empty.
        try {
            String urlString = WebServicesCall.LOAD_IMAGE_URL + url;
            URL imageUrl = new URL(urlString);
            Log.d("imageUrl", imageUrl.toString());
            HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
            // A connect or read stall longer than ten seconds throws into the catch, which returns
            // the broken-image drawable.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            Bitmap bitmap;
            
            // In this mode the stream is saved to a new numbered file and then decoded from disk
            // through decodeFile, so the bitmap is downsampled rather than decoded at full size.
            if (mSession.getFDataType().equals("1")) {
            	
				//Save to sdcard
				   
				// Dated sub-directory of the image storage directory
				File mediaStorageDir = new File(DBHelper.ImagesStorageDir, lsCurDateStamp);

				if (mFunc.isExternalStorageAvailable()){
					// Create the storage directory if it does not exist
					if (! mediaStorageDir.exists())
					{
					    if (! mediaStorageDir.mkdirs()){
					        Log.d(TAG, "Failed to create directory");
					    }
					}
				}

				String lsFileName = mFunc.getNextNo("IMG_" + lsCurDateStamp,false);
				picturePath = mediaStorage + File.separator + lsCurDateStamp + File.separator + lsFileName + ".jpg";
				pictureFile = new File(picturePath);

	            // The finally block closes both streams and disconnects even if the copy fails.
	            // The exception then reaches the catch, which deletes the partly written file.
	            OutputStream os = new FileOutputStream(pictureFile);
	            try {
	            	Utils.CopyStream(is, os);
	            } finally {
	            	os.close();
	            	is.close();
	            	conn.disconnect();
	            }
	
	            //set path
				ContentValues values = new ContentValues();
				// Stored as stamp/name with no base folder or extension, the same form later
				// passed back in as path and rebuilt into a file path at the local-file branch.
				values.put("PhotoPath", lsCurDateStamp + "/" + lsFileName);
				mDBHelper.openDB();
				// url doubles as the PhotoID of the row to update; the database is opened and
				// closed around this single update.
				mDBHelper.update("VHKesDPhoto", values, "PhotoID =?", new String[]{url});
				mDBHelper.closeDB();  
				Log.d(TAG, "update PICKes_Media " + values.toString() + " WHERE MediaID = " + url);
				imageView.setTag(lsCurDateStamp + "/" + lsFileName);
	            bitmap =  decodeFile(pictureFile);
            }else{
            	imageView.setTag(url);
            	// Not saved, so the image is decoded at full size with no downsampling.
            	bitmap = BitmapFactory.decodeStream(is);
            	is.close();
            	conn.disconnect();
            }
			            
            return bitmap;
        } catch (Throwable t) {
        	t.printStackTrace();
            if (pictureFile != null && pictureFile.exists()){
            	pictureFile.delete();
            }
                
            if(t instanceof OutOfMemoryError)
                memoryCache.clear();
            return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_broke_image);
        }
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
    	// Decodes in two passes. The first pass reads only the dimensions. The sample size doubles
    	// while both halved sides stay at least 300. Example: 1600x1200 goes to 800x600 (scale 2),
    	// then 400x300 (scale 4); 200 < 300 stops it, so the image decodes at about 400x300.
    	// Returns null if the file is missing or reading fails.
    	try {
    	    //decode image size
	    	BitmapFactory.Options o = new BitmapFactory.Options();
	    	o.inJustDecodeBounds = true;
    		FileInputStream stream1=new FileInputStream(f);
    		BitmapFactory.decodeStream(stream1,null,o);
    		stream1.close();	
    		
	        //Find the correct scale value. It should be the power of 2.
    	    final int REQUIRED_SIZE=300;
    	    int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        
	        while(true){
	            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }
	        
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
    	    // A power of two, as computed above, so the decoder scales each side down by exactly
    	    // that factor.
    	    o2.inSampleSize=scale;
	        FileInputStream stream2=new FileInputStream(f);
	        Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
	        stream2.close();
	        
	        return bitmap;
        
    	} catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	    e.printStackTrace();
        }
    	return null;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        /**
         * Carries one request's key parts and the two views to update after the load.
         */
        public String url, path;
        public ImageView imageView;
        public ProgressBar progressBar;
        
        public PhotoToLoad(String u, String p, ImageView i, ProgressBar pb){
            url=u;
            path=p;
            imageView=i;
            progressBar = pb;
        }
    }
    
    /**
     * Checks for reuse before the costly load and again after it. The bitmap is still cached when
     * the view has moved on, so a later request with that key is a cache hit.
     */
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            try{
                if(imageViewReused(photoToLoad))
                    return;
                Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.path, photoToLoad.imageView);
                memoryCache.put(!photoToLoad.path.equals("") ? photoToLoad.path : photoToLoad.url, bmp);
                if(imageViewReused(photoToLoad))
                    return;
                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
                // Posted to the Handler because the views may only be changed on the thread that
                // owns them.
                handler.post(bd);
            }catch(Throwable th){
                th.printStackTrace();
            }
        }
    }
    
    /**
     * True when the view has no entry or its entry differs from this request's key, meaning
     * DisplayImage was called again for that view with another image.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
    	String temp;
    	if(!photoToLoad.path.equals(""))
    		temp = photoToLoad.path;
    	else
    		temp = photoToLoad.url;
    	
        String tag=imageViews.get(photoToLoad.imageView);
        if(tag==null || !tag.equals(temp))
            return true;
        return false;
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        public void run()
        {
            if(imageViewReused(photoToLoad))
                return;
            
            if(bitmap != null)
            {	
            	Integer bitmapWidth = bitmap.getWidth();
            	Integer bitmapHeight = bitmap.getHeight();  
            	
            	LinearLayout.LayoutParams llParams;
            	
                // Same sizing rule as in DisplayImage: at least square, otherwise aspect-correct
                // at deviceWidth.
                if((bitmapHeight*deviceWidth/bitmapWidth) < deviceWidth ){
                	llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, deviceWidth);
                }else{
                	llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (bitmapHeight*deviceWidth/bitmapWidth));
                }          	
            	llParams.setMargins(0, 0, 0, 10);
            	llParams.gravity = Gravity.CENTER;
            	
            	photoToLoad.progressBar.setVisibility(View.GONE);
            	photoToLoad.imageView.setLayoutParams(llParams);
            	photoToLoad.imageView.setImageBitmap(bitmap);
    			photoToLoad.imageView.setVisibility(View.VISIBLE); 
            }
            else
            {
            	photoToLoad.progressBar.setVisibility(View.VISIBLE);
            	photoToLoad.imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears only the memory cache; saved files and view bindings stay.
     */
    public void clearCache() {
        memoryCache.clear();
    }

	/**
	 * new Handler() binds to the Looper of the thread that constructs ImageLoader, so the loader
	 * must be built on the main thread for posted displays to run there.
	 */
	private Handler handler=new Handler();//handler to display images in UI thread
}
