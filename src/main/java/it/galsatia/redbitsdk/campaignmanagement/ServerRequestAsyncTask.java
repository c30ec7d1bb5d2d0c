/*
 * Fetches the campaign JSON from the URL in params[0] on a background thread. The body comes back
 * as text, or null on a non-200 status or any exception, and is then passed on the main thread to
 * AdManager.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the campaign list, caches it and hands it to AdManager.parseJson (null when the request
 * failed).
 */
public class ServerRequestAsyncTask extends AsyncTask<String, Void, String> {

    private AdManager adManager;

    public ServerRequestAsyncTask(AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    protected String doInBackground(String... params) {
        RBUtils.debugLog("ServerRequestAsyncTask: " + params[0]);
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(params[0]));
            // Any status other than 200 counts as a failure, just like a thrown exception.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            // The body is decoded with the entity's declared charset, or ISO-8859-1 when none is
            // declared.
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            RBUtils.debugLog("ServerRequestAsyncTask " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String json) {
        //solo un json appena scaricato è cachato, con la data dello scaricamento
        if (json != null) {
            adManager.cacheJson(json);
        }
        // Called even when json is null, so parseJson must handle a failed request.
        adManager.parseJson(json);
    }
}
