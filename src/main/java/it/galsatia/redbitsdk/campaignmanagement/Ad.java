/*
 * Holds one campaign read from a single JSON object, plus the file of its downloaded image once it
 * is saved.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cross-promotion campaign of the server's JSON array.
 */
public class Ad {

    private String _campaignId;
    private int _status;
    private int _repeat;
    private String _protocol;           //package name dell'app promossa
    private String _storeUrl;
    private String _imageUrlPortrait;
    private String _imageUrlLandscape;

    public File picFile = null;         //immagine scaricata, null finché non è salvata

    /**
     * Every key is required. A missing key, or a value that cannot be read as the asked type,
     * throws JSONException, so one bad field rejects the whole campaign. getInt also accepts a
     * numeric string such as "3".
     */
    public Ad(JSONObject json) throws JSONException {
        _campaignId = json.getString("campaign_id");
        _status = json.getInt("status");
        _repeat = json.getInt("repeat");
        _protocol = json.getString("protocol");
        _storeUrl = json.getString("store_url");
        _imageUrlPortrait = json.getString("image_portrait");
        _imageUrlLandscape = json.getString("image_landscape");
    }

    /**
     * These getters return the values as parsed and are never changed after construction.
     */
    public String get_campaignId() { return _campaignId; }

    public int get_status() { return _status; }

    public int get_repeat() { return _repeat; }

    public String get_protocol() { return _protocol; }

    public String get_storeUrl() { return _storeUrl; }

    public String get_imageUrlPortrait() { return _imageUrlPortrait; }

    public String get_imageUrlLandscape() { return _imageUrlLandscape; }

    @Override
    public String toString() {
        // The store and image URLs are left out of this text.
        return "Ad{campaignId=" + _campaignId + ", status=" + _status + ", repeat=" + _repeat
                + ", protocol=" + _protocol + ", picFile=" + picFile + "}";
    }
}
