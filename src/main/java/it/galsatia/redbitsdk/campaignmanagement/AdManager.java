package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.galsatia.redbitsdk.IRedBitActivity;
import it.galsatia.redbitsdk.R;
import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

/**
 * Picks and shows full-screen cross-promotion interstitials for apps not installed on the device.
 * Show counters, the last-shown timestamp and the ads JSON are kept in the default shared
 * preferences.
 */
public class AdManager {

    public static final String FIRST_EXECUTION_TAG = "FIRST_EXECUTION";
    public static final String TIMESTAMP_TAG = "TIMESTAMP";
    public static final String REPEAT_COUNTER_TAG = "REPEAT_COUNTER_";
    public static final String CACHED_JSON_TAG = "CACHED_JSON";
    public static final int MAX_LIST_COUNTER = 5;   //massimo numero di pubblicità nella lista

    //VARIABLES
    private IRedBitActivity redBitActivity;

    private ArrayList<Ad> _adList;

    /**
     * Set only when the delayed show actually runs, and cleared on dismiss or on a store tap.
     * While it is true, no new interstitial is scheduled.
     */
    private boolean interstitialOnScreen = false;   //indica che c'è un'interstitial in schermo

    public AdManager(IRedBitActivity activity) {
        this.redBitActivity = activity;
        _adList = new ArrayList<Ad>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.redBitActivity.getActivity());

        long cachedJsonDate = preferences.getLong("CACHED_JSON_DATE", 0);
        String json = preferences.getString(CACHED_JSON_TAG, "");
        // The cached JSON is used only while it is younger than kJsonCacheLimit and not empty; a
        // date of 0 means nothing was ever cached. Otherwise a request is sent, and the list is
        // still empty when the constructor returns.
        if(cachedJsonDate != 0 && (System.currentTimeMillis() - cachedJsonDate < RBAppConstants.kJsonCacheLimit) && !json.isEmpty()){
            RBUtils.debugLog("AdManager::AdManager Using cached ads JSON");
            parseJson(json);
        }
        else {
            //ottengo altezza e larghezza dello schermo
            DisplayMetrics metrics = new DisplayMetrics();
            this.redBitActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            //ottengo la versione dell'app
            int versionCode = 0;

            PackageInfo pInfo;
            try {
                pInfo = this.redBitActivity.getActivity().getPackageManager().getPackageInfo(this.redBitActivity.getActivity().getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                RBUtils.debugLog("AdManager::AdManager " + e.getMessage());
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://cloud.adservice.example/service/1/?")
                    .append("os_ver=" + android.os.Build.VERSION.SDK_INT + "&")
                    .append("os=" + "AND" + "&")
                    .append("c=" + "SLTSKSJS" + "&")
                    .append("l=" + Locale.getDefault().getLanguage() + "&")
                    .append("sdk_ver=" + "1.1.3" + "&")
                    .append("h=" + metrics.heightPixels + "&")
                    .append("w=" + metrics.widthPixels + "&")
                    .append("v=" + versionCode + "&")
                    .append("cmd=" + "interstitial" + "&")
                    .append("country=" + Locale.getDefault().getISO3Country());

            new ServerRequestAsyncTask(this).execute(urlBuilder.toString());
        }


    }

    //riceve il JSON scaricato ed effettua il parsing
    public void parseJson(String json)
    {
        // A null JSON does nothing. Ads are appended to the current list rather than replacing it.
        if(json != null) {
            RBUtils.debugLog(json);            //JSON DOWNLOADED

            try {

                JSONArray jsonArr = new JSONArray(json);
                // At most MAX_LIST_COUNTER ads with status "1" are kept. With 5, reading stops
                // right after the fifth one, and later entries of any status are not read. Other
                // non-zero statuses do not use up a place.
                int status1counter = MAX_LIST_COUNTER;
                for(int i=0; i<jsonArr.length(); ++i){
                    // Status is compared as a string here. Entries with status "0", or whose app
                    // is already installed, are skipped.
                    if(!jsonArr.getJSONObject(i).getString("status").equals("0")
                            && !isPackageInstalled(jsonArr.getJSONObject(i).getString("protocol"))){
                        //se l'app non è installata e il suo stato è diverso da 0
                        if(jsonArr.getJSONObject(i).getString("status").equals("1")) status1counter--;
                        _adList.add(new Ad(jsonArr.getJSONObject(i)));
                        if(status1counter == 0) break;   //terminati i posti disponibili, salto la lettura restante
                    }
                }
                RBUtils.debugLog(_adList.toString());

                for(Ad ad : _adList){
                    // Each image is stored in the files directory under its campaign id, so the id
                    // is also the file name.
                    String filesDir = redBitActivity.getActivity().getFilesDir().getAbsolutePath();
                    String tempTag = ad.get_campaignId();
                    //assicurarsi che la foto non sia già stata salvata
                    File temp = new File(filesDir + "/" + tempTag);
                    // An id whose path leads out of the files directory is skipped, and its ad
                    // never gets a picture.
                    if(!isInsideDir(new File(filesDir), temp)) {
                        RBUtils.debugLog("AdManager::parseJson Invalid campaign id. Skipping download");
                        continue;
                    }
                    // An image saved on an earlier run is reused, even if it was downloaded for
                    // the other orientation.
                    if(temp.exists()) {
                        //la foto è già stata scaricata, quindi non richiamo il task
                        RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
                        cacheAd(ad.get_campaignId());
                    } else {
                        //Scarica l'immagine e salva solo se non è già stata salvata
                        new DownloadImageAsyncTask(this, tempTag, filesDir).execute((redBitActivity.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait());
                    }

                }

            } catch (Exception ex) {
                // A bad entry, such as one with a missing key, ends parsing. Ads added before it
                // stay in the list, but no image is fetched or linked for any of them.
                RBUtils.debugLog("AdManager::parseJson " + ex.getMessage());
            }
        }
    }

    //salva l'immagine passata nella chiave passata
    public void cacheAd(String _campaignId){
        // Only the first ad with this id gets the file. The log line is written even when no ad
        // matches.
        for(Ad ad : _adList){
            if(ad.get_campaignId().equals(_campaignId)){
                File picFile = new File(redBitActivity.getActivity().getFilesDir().getAbsolutePath() + "/" + _campaignId);
                // The same directory check as in parseJson, so this method never sets a path
                // outside the files directory.
                if(isInsideDir(redBitActivity.getActivity().getFilesDir(), picFile)) {
                    ad.picFile = picFile;
                }
                break;
            }
        }
        RBUtils.debugLog("AdManager::cacheAd Ad " + _campaignId + " succesfully read.");
    }

    //verifica che il file si trovi all'interno della cartella indicata
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve ".." and links first. The separator is added before the
            // prefix test, so "files2" does not count as inside "files"; the directory itself is
            // not inside either.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    public Ad getInterstitialToShow()
    {
        //prendiamo prioritariamente il primo con status 1 mostrabile, altrimenti uno a caso senza considerare il repeat counter
        Ad tempAdToShow = null;
        ArrayList<Ad> tempAdList = new ArrayList<Ad>();

        //prendo tutte le pubblicità con stato 1 (maggiore peso)
        for(Ad ad : _adList){
            // First pass: status 1, image saved, app not installed and counter below repeat. The
            // earliest such ad in list order wins.
            if(ad.get_status() == 1 && canShowInterstitial(ad, true, true, true)) tempAdList.add(ad);
        }

        //se ho elementi con stato 1 mostrabili
        if(tempAdList.size() > 0) {
            // The counter goes up only when the network is available, but the timestamp is set
            // either way, which starts a new 30-minute wait.
            tempAdToShow = tempAdList.get(0);

            //se l'utente è in rete allora incremento il counter
            if (redBitActivity.getActivityManager().isNetworkAvailable()) {
                //shift the repeat
                shiftRepeatCounter(tempAdToShow);
            }
            //aggiorno il timestamp
            setTimestamp();
        }
        else {   //scelgo tra quelli con stato 1 ignorando il repeat counter
            // Fallback: tempAdList is still empty here. The repeat check is dropped and one ad is
            // picked at random, without touching its counter or the timestamp.
            for(Ad ad : _adList){
                if(ad.get_status() == 1 && canShowInterstitial(ad, true, true, false)) tempAdList.add(ad);
            }

            if(tempAdList.size() > 0) {
                Random randomizer = new Random();
                tempAdToShow = tempAdList.get(randomizer.nextInt(tempAdList.size()));
            }
        }


        return tempAdToShow;
    }

    //restituisce uno stato di installazione/non installazione dato un package name nello smartphone
    private boolean isPackageInstalled(String packagename) {
        // Installed unless the lookup throws NameNotFoundException.
        boolean found = true;
        PackageManager packageManager = redBitActivity.getActivity().getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    //resetta tutti i repeat counter
    private void resetRepeatValues(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        // Only keys starting with REPEAT_COUNTER_ are removed. Edits take effect at commit, so the
        // loop over the entries is not affected.
        Map<String, ?> allEntries = preferences.getAll();
        for(Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String tempTag = entry.getKey();
            //se la stringa REPEAT_COUNTER è all'inizio
            if(tempTag.indexOf(REPEAT_COUNTER_TAG) == 0) {
                editor.remove(tempTag);
                RBUtils.debugLog("AdManager::resetRepeatValues cacheAd Map values: " + entry.getKey());
            }
        }
        editor.commit();
    }

    //verifica se TUTTI i repeat counter sono capped
    private boolean areAllRepeatCountersCapped(){
        for(Ad ad : _adList){
            // Checks installation and the counter but not the image. An uncapped ad still waiting
            // for its picture therefore keeps the counters from being reset.
            if(ad.get_status() == 1 && canShowInterstitial(ad, false, true, true)) return false;   //esco con false
        }
        return true;
    }

    //verifica se il repeat total è capped (tutti i repeat di campagne attivate hanno raggiunto i valori di repeat/view del server)
    private boolean isRepeatValueCapped(ArrayList<Ad> tempAdList)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

        //guardo se i valori di repeat counter sono superiori o uguali ai valori di repeat dei rispettivi ID

        for(Ad ad : tempAdList)
        {
            //v è il valore salvato, ad.get_repeat è il valore dato dal server
            int v = preferences.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0);
            if(v < ad.get_repeat()) return false;
        }
        return true;
    }

    //shift di un punto nel value del repeat counter, dato l'ID della campagna passata
    private boolean shiftRepeatCounter(Ad ad)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        // A counter is never stored above repeat. With repeat 3 and a stored 3, the step to 4 is
        // dropped and false is returned.
        int savedRepeatValue = preferences.getInt(REPEAT_COUNTER_TAG+ad.get_campaignId(), 0);
        savedRepeatValue++;
        //se l'incremento rende la repeat non cappata
        if(savedRepeatValue <= ad.get_repeat())
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(REPEAT_COUNTER_TAG+ad.get_campaignId(), savedRepeatValue);
            editor.commit();
            return true;
        }
        return false;
    }

    private boolean isTimeOver()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        // No timestamp yet means nothing was shown, so the wait is over. Otherwise 1800000 ms (30
        // minutes) must pass after the last first-pass show.
        if(preferences.getLong(TIMESTAMP_TAG, 0) == 0) return true;
        //è finito il timer dall'ultima volta che ho fatto vedere una campagna?
        if(System.currentTimeMillis() > preferences.getLong(TIMESTAMP_TAG, 0) + 1800000L) return true;
        //non è ora di mostrare una nuova interstitial
        return false;
    }

    private void setTimestamp()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Clears the first-execution flag; later calls change nothing.
     */
    public void setFirstExecution() {
        if(isFirstExecution()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(FIRST_EXECUTION_TAG, false);
            editor.commit();
        }
    }

    private boolean isFirstExecution(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        return preferences.getBoolean(FIRST_EXECUTION_TAG, true);
    }

    public boolean isInterstitialOnScreen(){
        return interstitialOnScreen;
    }

    //cacha il json passato come stringa, mantenendo traccia della data in cui è stato scaricato
    void cacheJson(String json)
    {
        // The JSON and its download time are written in one commit, so the age checked in the
        // constructor always matches the stored JSON.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        //salva il json come stringa
        editor.putString(CACHED_JSON_TAG, json);
        //salva la data dello scaricamento del json
        editor.putLong("CACHED_JSON_DATE", System.currentTimeMillis());
        editor.commit();
    }

    //mostra un'interstitial se ne sono rispettate le condizioni necessarie e sufficienti.
    public void showInterstitialIfNeeded(){

        //!_adList.isEmpty -> devono esserci annunci da mostrare
        //!interstitialOnScreen -> non c'è già un'interstitial in schermo

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        //controllo se sono trascorsi almeno 2 minuti da quando l'utente ha lasciato andare l'app in pausa
        long pauseTimeStamp = preferences.getLong("ON_PAUSE_TIME", 0);
        // With no pause time stored it reads 0, and the check passes at once. Paused at T, nothing
        // is shown before T + 120000 ms.
        long currentT = System.currentTimeMillis();
        long max = 2*60*1000L;
        if (currentT >= pauseTimeStamp + max && !interstitialOnScreen)
        {
            // The very first call only clears the flag, so no interstitial appears on the first
            // run.
            if(isFirstExecution()) //l'applicazione non è mai stata eseguita?
                setFirstExecution();    //metti la prima esecuzione a false, pronto per le prossime esecuzioni

            else if(isTimeOver() && _adList.size() != 0){  //è una prossima esecuzione. Ci sono annunci e siamo oltre il tempo di range

                // When no status-1 ad can be shown any more, all counters are cleared so the first
                // pass of getInterstitialToShow finds ads again.
                if(areAllRepeatCountersCapped())
                    resetRepeatValues();    //resetta tutti i repeat counter

                Ad adToShow = getInterstitialToShow();       //ottieni l'annuncio da mostrare
                if(adToShow != null) {
                    // With a Cocos2d-x framework the delay is read from Cocos2dxPrefsFile,
                    // otherwise from the default preferences; it is 1500 ms if nothing is stored.
                    final Ad finalAd = adToShow;
                    //il timeout è salvato da RBRemoteConfig nelle preferenze del framework
                    final SharedPreferences finPreferences = (RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X || RBAppConstants.kNativeFramework == RBAppConstants.FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER) ? redBitActivity.getActivity().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE) : preferences;
                    //utilizzo di un handler per posticipare la visualizzazione dell'interstitial
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInterstitial(finalAd);
                            // The flag is set when the delayed show runs, not when it is
                            // scheduled.
                            interstitialOnScreen = true;
                        }
                    }, finPreferences.getLong("rb_internalInterstitialTimeout", 1500L));
                }
                else RBUtils.debugLog("AdManager::showInterstitialIfNeeded no ad to show");
            }
        }
    }
    //mostra l'interstitial che si vuole

    private void showInterstitial(final Ad tempCampaign)
    {
        RBUtils.debugLog("RedBitCocosActivity::showInterstitial entering showInterstitial()");

        //recupero il layout principale dell'applicazione corrente
        FrameLayout layout = (FrameLayout) redBitActivity.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );

        // picFile is non-null here, because both passes of getInterstitialToShow check the image.
        Bitmap imageFile = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());
        //creo l'imageView ed imposto la tipologia di displaying del file
        final ImageView imageView = new ImageView(redBitActivity.getActivity());
        imageView.setLayoutParams(framelayout_params);
        imageView.setImageBitmap(imageFile);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        //controllo ASPECT RATIO per verificare a che orientamento è collegato il file
        float tempAspectRatio = (float)imageFile.getHeight() / imageFile.getWidth();
        // The aspect ratio is height over width: a 640x960 image gives 1.5. The float values make
        // the small-screen ratios float divisions: portrait (586 - 30) / 640 = 0.86875, landscape
        // 640 / (586 - 60) ≈ 1.2167. Screens above 6 inches use the fixed ratios.
        float portraitOS = 0, rapport = 1, portraitAdditionalRapport = 30, landscapeAdditionalRapport = 60;

        boolean isPortrait = (redBitActivity.getActivity().getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_PORTRAIT);

        //scala dell'immagine in base all'orientamento e alla dimensione dello schermo
        if(isPortrait)
            rapport = (redBitActivity.getActivityManager().getScreenInches() <= 6.0d) ? (586 - portraitAdditionalRapport) / 640 : 0.68619794f;
        else
            rapport = (redBitActivity.getActivityManager().getScreenInches() <= 6.0d) ? 640 / (586 - landscapeAdditionalRapport) : 1.4573056f;

        int widthCentered, heightCentered;
        // Portrait scales the width from the screen width and derives the height; landscape scales
        // the height from the screen height and derives the width. Portrait, width 1080, ratio
        // 0.86875, image 1.5: 938 x 1407.
        if(isPortrait) {
            widthCentered = (int) (portraitOS + (redBitActivity.getActivityManager().getScreenWidth() * rapport));
            heightCentered = (int) (portraitOS + (redBitActivity.getActivityManager().getScreenWidth() * rapport * tempAspectRatio));
        } else {
            widthCentered = (int) (portraitOS + ((redBitActivity.getActivityManager().getScreenHeight() * rapport) / tempAspectRatio));
            heightCentered = (int) (portraitOS + (redBitActivity.getActivityManager().getScreenHeight() * rapport));
        }


        imageView.getLayoutParams().width = widthCentered;
        imageView.getLayoutParams().height = heightCentered;

        final Dialog dial = new Dialog(redBitActivity.getActivity());
        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dial.setContentView(imageView, imageView.getLayoutParams());

        Window window = dial.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());

        // The dialog window is screen-sized with a transparent background, so only the image and
        // the close button show.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);
        dial.show();


        // One view event is tracked for each show.
        RBUtils.trackCrossPromotion(redBitActivity.getActivity(), "Interstitial", tempCampaign.get_protocol(), "View");

        //genera l'animazione di entrata per la interstitial generata con opacità
        Animation transitionIn = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_in);
        //opacità
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(800);
        //combinazione delle due transizioni in un animationSet
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(transitionIn);
        imageView.startAnimation(animation);

        //------------------------DPI CALCULATION---------------------/
        final float scale = redBitActivity.getActivity().getResources().getDisplayMetrics().density;
        int expectedButtonSize = (isPortrait) ? widthCentered : heightCentered;
        // The close button is one eighth of the image's width in portrait, or of its height in
        // landscape: 938 / 8 gives 117 px.
        int cbuttonSize = ((int) (expectedButtonSize / 8 + 0.5f));

        //dimensione minima del bottone di chiusura
        double dpiCalc = cbuttonSize / (160 * scale);
        // 160 * density pixels make one inch, so the button is at least 0.3 inch. Density 2 gives
        // 320 px per inch and a minimum of 96 px.
        if(dpiCalc < 0.3d)
            cbuttonSize = (int)((160 * scale) * 0.3d);

        final FrameLayout.LayoutParams framelayout_params1 = new FrameLayout.LayoutParams(
                cbuttonSize,
                cbuttonSize,
                Gravity.NO_GRAVITY);

        //ALLINEA I BOTTONI DI CHIUSURA
        if(isPortrait) {
            // The button is centred on the image's top-left corner: half the free space minus half
            // the button. With a 1080x1920 screen, a 938x1407 image and a 117 px button: top 198,
            // left 13.
            framelayout_params1.topMargin = ((redBitActivity.getActivityManager().getScreenHeight() - heightCentered) / 2) - cbuttonSize/2;
            framelayout_params1.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - widthCentered) / 2) - cbuttonSize/2;
        }
        else {
            framelayout_params1.topMargin = ((redBitActivity.getActivityManager().getScreenHeight() - heightCentered) / 2) - cbuttonSize/2;
            framelayout_params1.leftMargin = ((redBitActivity.getActivityManager().getScreenWidth() - widthCentered) / 2) - cbuttonSize/2;
        }

        //----------------------END DPI calculation---------------------//

        final ImageView closeButton = new ImageView(redBitActivity.getActivity());
        closeButton.setId(R.id.close_button_id);
        closeButton.setLayoutParams(framelayout_params1);
        closeButton.setImageResource(R.drawable.rb_close);
        //sposta il bottone di chiusura sopra l'imageView (in primo piano)
        closeButton.bringToFront();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //genera l'animazione di uscita per la interstitial generata con opacità
                Animation transitionOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_out);
                //scomparsa dell'opacità
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new DecelerateInterpolator());
                fadeOut.setDuration(800);
                //combinazione delle due transizioni in un animationSet
                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeOut);
                animation.addAnimation(transitionOut);
                imageView.startAnimation(animation);

                //l'handler ritarda il dismiss per mostrare l'animazione di uscita
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss waits 1000 ms, past the 800 ms fade, and only then frees the
                        // slot for a new interstitial.
                        dial.dismiss();
                        interstitialOnScreen = false;
                    }
                }, 1000);
                // Hiding and disabling the button at once stops a second tap from starting the
                // exit again.
                closeButton.setVisibility(View.INVISIBLE);
                closeButton.setEnabled(false);
            }
        });

        //Gesture per il link verso lo store
        GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A store tap frees the slot at once, unlike the close button.
                interstitialOnScreen = false;
                RBUtils.trackCrossPromotion(redBitActivity.getActivity(), "Interstitial", tempCampaign.get_protocol(), "Click");
                //se non ho eseguito altro tap prima che sia scaduto il doubletap, gestisco il resto
                dial.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(tempCampaign.get_storeUrl()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                redBitActivity.getActivity().startActivity(intent);
                return true;
            }
        });
        //]END GESTURE


        //dopo 2 secondi aggiunge il bottone di chiusura e abilita il tap sull'immagine
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // For the first 2 seconds there is no close button, and taps on the image do
                // nothing.
                dial.addContentView(closeButton, framelayout_params1);
                imageView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        return !gestureDetector.onTouchEvent(motionEvent);
                    }
                });
            }
        }, 2000);

        RBUtils.debugLog("RedBitCocosActivity::showInterstitial Showing interstitial: " + tempCampaign.toString());
    }



    //verifica che il repeat counter non abbia raggiunto il massimo dato dal server
    private boolean validRepeatCounter(Ad ad)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());
        RBUtils.debugLog("repeat counter: " + preferences.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + " max: " + ad.get_repeat());
        // A counter that was never stored reads 0. A repeat of 0 or less makes the ad never valid.
        return (preferences.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat());
    }

    /**
     * Each flag turns one check on, and a false flag lets that check pass. All enabled checks must
     * hold.
     */
    private boolean canShowInterstitial(Ad ad, boolean checkPic, boolean checkInstallation, boolean checkRepeat)
    {
        boolean returnValue = true;

        //immagine
        returnValue &= !(checkPic && (ad.picFile == null));

        //installed
        returnValue &= !(checkInstallation && isPackageInstalled(ad.get_protocol()));

        //repeat counter
        returnValue &= ((!checkRepeat) || validRepeatCounter(ad));


        return returnValue;
    }
}
