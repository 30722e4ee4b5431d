/*
 * Shows one photo in a zoomable image view, taken either from a local JPEG file or downloaded over
 * HTTP. onCreate reads the image path and a numeric data type from the intent extras. Type 1
 * decodes `<images dir>/<path>.jpg` synchronously on the UI thread. Any other type starts
 * AsyncLoadPhoto, which fetches the load-image URL with the path appended and hands the bitmap
 * back on the UI thread. When either route fails, the activity finishes, and the download route
 * also shows a toast.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.TouchImageView;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

public class ImageViewerActivity extends ActionBarActivity {
    private static final String TAG = "ImageViewerActivity";
    
    private TouchImageView mImageView;
    private Bitmap bitmap = null;

    private AsyncLoadPhoto mAsyncLoadPhoto;

    private String msImagePath;
    private File mediaStorageDir;
    private Integer mnDataType;
    private DBHelper mDBHelper;
    
    private Button mbtnClose;
    private ProgressBar mPbLoading;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        Intent intent = getIntent();
        msImagePath = intent.getStringExtra("imagePath");
        // The dataType extra must be a decimal string; a missing or non-numeric extra makes
        // parseInt throw before any image is loaded.
        mnDataType = Integer.parseInt(intent.getStringExtra("dataType"));
        
        mDBHelper = new DBHelper(this);
        
        mPbLoading = (ProgressBar)findViewById(R.id.pbLoading);
        mImageView = (TouchImageView)findViewById(R.id.imgDisplay);
        mbtnClose = (Button)findViewById(R.id.btnClose);

        mediaStorageDir = new File(DBHelper.ImagesStorageDir);

        // Local route: for example, imagePath "A12" is read from the images storage directory as
        // A12.jpg.
        if (mnDataType == 1)  {
            String picturePath = mediaStorageDir.getPath() + File.separator + msImagePath + ".jpg";
            File pictureFile = new File(picturePath);
            try {
                FileInputStream stream = new FileInputStream(pictureFile);
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                mImageView.setImageBitmap(bitmap);
            } catch (Exception ex) {
                Log.d(TAG, "load photo error : " + ex.toString());
                // A missing or unreadable local file closes the viewer at once.
                finish();
            }
        } else {
            mAsyncLoadPhoto = new AsyncLoadPhoto();
            // The shared thread pool is used instead of the default serial executor, so this
            // download does not queue behind other AsyncTasks in the app.
            mAsyncLoadPhoto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        mbtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class AsyncLoadPhoto extends AsyncTask<Void, Void, Void> {
        /**
         * This field shadows the activity's bitmap field; only this one is set by the download and
         * read in onPostExecute.
         */
        Bitmap bitmap;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                bitmap = null;
                // The path is appended directly to the base URL, so it must already be valid as a
                // URL suffix.
                URL imageUrl = new URL(WebServicesCall.LOAD_IMAGE_URL + msImagePath);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // Both timeouts are 10 seconds, so a stalled server ends in the catch below and
                // the viewer closes.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setInstanceFollowRedirects(true);
                InputStream input = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure leaves bitmap null, which onPostExecute treats as the signal to
                // close the viewer.
                bitmap = null;
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            mPbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mPbLoading.setVisibility(View.GONE);

            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                // The toast uses the application context, so it still appears after the activity
                // has finished.
                finish();
                Toast.makeText(getApplicationContext(), "Kesalahan buka foto. Sila juba lagi sekali.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
