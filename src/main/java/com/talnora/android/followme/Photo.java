package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Photo extends HTMLView {

	private final static FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams (
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM);
    
    /**
     * Last path segment without its extension; it is the IMAGEID in the page and the id sent by
     * reportAsInappropriate.
     */
    String filenameWithoutExtension;
    String fullFilename;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    

        Template tpl = null;
        
        Bundle extras = getIntent().getExtras();
        // The "img" extra is the image location; "caption" may be absent.
        String img = extras.getString("img");
        String caption = extras.getString("caption");
        
        fullFilename = img;
        
        try {
            tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.photo), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        tpl.assign("IMAGE", img);
        
        
        int lastslash = img.lastIndexOf('/');
        int period = img.lastIndexOf('.');
        
        // The file name may have no extension
        if (period <= lastslash)
        	filenameWithoutExtension = img.substring(lastslash+1);
        else
        	filenameWithoutExtension = img.substring(lastslash+1, period);
        
        
        // A single space stands in when there is no caption.
        if (caption != null)
        	tpl.assign("CAPTION", caption);
        else
        	tpl.assign("CAPTION", " ");
        tpl.assign("IMAGEID", filenameWithoutExtension);
                
        
        // set view to zoom
        WebSettings settings = webView.getSettings();
        // Zoom is enabled, the page uses a wide viewport and loads in overview mode, starting at
        // 100 percent scale.
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setInitialScale(100); 
        
        // The asset base URL lets relative references in the template resolve to the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
    }
    
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
        if (url.startsWith("flag://")) {
            
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Would you like to flag this photo?");
            
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                        String URL = "http://api.vendor.example/"+ SyncEngine.abbreviation(Photo.this) + "/iphone/flagPhoto?id="+url.substring(7);
                        
                        HttpClient client = new DefaultHttpClient();
                        HttpPost post = new HttpPost(URL);
                        
                        // The local record is written before the POST is queued, and the POST's
                        // result is not checked.
                        UserDatabase.flagPhoto(Photo.this, fullFilename);
                        // Execute the POST call off the UI thread
                        new PostTask(client).execute(post);
                        
                   }
            });
            builder.setNegativeButton("No", null);
            AlertDialog alert = builder.create();
            alert.show();
            
            return true;
        }  else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    
    /**
     * Same flow as the flag link, but uses the id from the file name and closes the screen once
     * the POST is queued.
     */
    public void reportAsInappropriate () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SyncEngine.localizeString(this, "Would you like to report this photo as inappropriate?"));
        
        builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    String URL = "http://api.vendor.example/"+ SyncEngine.abbreviation(Photo.this) + "/iphone/flagPhoto?id="+filenameWithoutExtension;
                    
                     HttpClient client = new DefaultHttpClient();
                     HttpPost post = new HttpPost(URL);
                    
                     UserDatabase.flagPhoto(Photo.this, fullFilename);
                     
                     // Execute the POST call off the UI thread
                     new PostTask(client).execute(post);
                    // The screen can close right away: PostTask is static and holds only the
                    // client, so the POST goes on after the activity finishes.
                    finish();
                    
               }
        });
        builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /** Runs a POST off the UI thread; a failure is printed. */
    private static class PostTask extends AsyncTask<HttpPost, Void, Void> {
        private final HttpClient client;

        PostTask(HttpClient client) {
            this.client = client;
        }

        @Override
        protected Void doInBackground(HttpPost... post) {
            try {
                // Only the first request is executed and its response is ignored.
                client.execute(post[0]);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
