/*
 * Downloads one image on a background thread. Back on the main thread it calls AdManager.cacheAd
 * with the campaign id given at construction, and only on success. The file name is just the
 * campaign id, so a later download for the same campaign overwrites the earlier file.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a campaign image into filesDir/campaignId, then tells AdManager it is cached.
 */
public class DownloadImageAsyncTask extends AsyncTask<String, Void, Boolean> {

    private AdManager adManager;
    private String campaignId;
    private String filesDir;

    public DownloadImageAsyncTask(AdManager adManager, String campaignId, String filesDir) {
        this.adManager = adManager;
        this.campaignId = campaignId;
        this.filesDir = filesDir;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // For example, a campaign id of 42 gives filesDir/42.
        File picFile = new File(filesDir + "/" + campaignId);
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(params[0]));
            // A non-200 answer returns before the file is opened, so an earlier file for this id
            // is left as it was.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }
            FileOutputStream fos = new FileOutputStream(picFile);
            try {
                // If the copy fails, finally still closes the stream. The exception then reaches
                // the catch, which deletes the partial file.
                response.getEntity().writeTo(fos);
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            //un file incompleto verrebbe preso per un'immagine già salvata
            picFile.delete();
            RBUtils.debugLog("DownloadImageAsyncTask " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            // Runs on the main thread, so AdManager is updated there and not from the download
            // thread.
            adManager.cacheAd(campaignId);
        }
    }
}
