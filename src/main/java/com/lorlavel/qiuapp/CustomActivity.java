/*
 * Hosts a web app in a WebView and gives its scripts a JavaScript bridge for reading and changing
 * per-team and per-match notification subscriptions and for driving a QR scanner. The FCM
 * registration token is fetched in onCreate and again after a granted permission request. It names
 * a Firestore document in the notifications collection that holds a teams map and a matches map.
 * Check methods cache those maps in fields that the bridge returns as JSON. Toggle methods edit
 * the document and subscribe or unsubscribe FCM topics named kind_id_type. The scanner feeds a
 * QR-only detector from the camera preview and keeps the first decoded value in qrCode until the
 * page reads and clears it.
 */
package com.lorlavel.qiuapp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.lorlavel.qiuapp.utility.CameraSource;
import com.lorlavel.qiuapp.utility.CameraSourcePreview;
import com.lorlavel.qiuapp.utility.FrameMetadata;
import com.lorlavel.qiuapp.utility.GraphicOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls MainActivity's onCreate, onStart, onStop, onBackPressed and onRequestPermissionsResult as
 * well as its own steps. onCreate then sets activity_main, so any content view set by the
 * superclass onCreate is replaced.
 */
public class CustomActivity extends MainActivity {

    private final int REQUEST_PERMISSION_PHONE_STATE = 1;

    /**
     * Tag for every log line written by this class and its callbacks.
     */
    public static final String TAG = "MainActivity";
    private FirebaseAuth mAuth;
    private WebView mWebView;

    /**
     * FCM registration token, null until a getToken callback succeeds. It is the Firestore
     * document id, so the check and toggle methods return at once while it is null.
     */
    private String userToken;
    /**
     * Cached teams map, null until subscriptionCheck completes. getSubscriptions returns an empty
     * string while it is null, and subscriptionToggle only writes into it when it is already
     * non-null.
     */
    private Map<String, Object> userSubscriptions;
    /**
     * Cached matches map. Unlike the team cache, matchSubscriptionToggle creates it when it is
     * null: a copy of the document's matches, or an empty map when there is no document.
     */
    private Map<String, Object> userMatchSubscriptions;

    /**
     * Last decoded QR value. The scan result listener writes it, and the page reads it with
     * getQRCode and resets it with clearQRCode. Null means nothing has been scanned since the last
     * clear.
     */
    private String qrCode;
    /**
     * Created lazily by createCameraSource and reused each time the scanner opens. It is set back
     * to null only when starting the preview throws IOException, so the next opening builds a new
     * one.
     */
    private CameraSource cameraSource = null;
    /**
     * Looked up once in onCreate. Several methods also look up R.id.cameraPreview into a local:
     * they change visibility through the local but stop the camera through this field.
     */
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private BarcodeScanningProcessor barcodeScanningProcessor;
    /**
     * Request code shared by the notification request in onCreate and the scanner's runtime
     * request, so onRequestPermissionsResult cannot tell the two apart by code.
     */
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * Toggles the scanner. When the preview is visible it hides it, and it stops the camera only
     * if a source was ever built. Otherwise it opens the scanner when permissions allow, or asks
     * for them; onRequestPermissionsResult then opens it once a camera grant arrives.
     */
    public void barcodeOpen(View view){
        CameraSourcePreview preview = findViewById(R.id.cameraPreview);

        if(preview.getVisibility() == View.VISIBLE){
            preview.setVisibility(View.GONE);

            if(cameraSource != null){
                this.preview.stop();
            }
        }else{
            // allPermissionsGranted covers every permission the manifest requests, not only
            // CAMERA, so any single ungranted one sends this to the request path instead of
            // opening the camera.
            if(allPermissionsGranted()){
                preview.setVisibility(View.VISIBLE);
                createCameraSource();
                startCameraSource();
            }else{
                getRuntimePermissions();
            }


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.activity_main_webview);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Barcode Setup
        preview = findViewById(R.id.cameraPreview);
        // This overlay is handed to the CameraSource and to preview.start, so it must be set
        // before the scanner is first opened.
        graphicOverlay = findViewById(R.id.fireFaceOverlay);

        // The token arrives asynchronously. Until this callback succeeds, userToken stays null and
        // the bridge calls that reach Firestore do nothing. A page that calls checkSubscriptions
        // too early therefore gets no cache.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "FB Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        userToken = token;

                        // Log
                        String msg = getString(R.string.msg_token_fmt, token);
                        Log.d(TAG, "FB " + msg);

                        // Channels are created only after a token arrives. On API levels below 26
                        // the call does nothing.
                        createNotificationsChannel();
                    }
                });

        // Accepts first-party and third-party cookies for this WebView, so cookies set by the
        // loaded page and by other sites it uses are kept.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // Asks for POST_NOTIFICATIONS only when it is denied, using PERMISSION_REQUESTS. A grant
        // leads onRequestPermissionsResult to sign in anonymously and fetch the token a second
        // time.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    PERMISSION_REQUESTS);
        }


        // Uses the JVM http.agent property as the WebView user agent instead of the WebView's own
        // default string.
        String defaultUserAgent = System.getProperty("http.agent");
        WebSettings webSettings = mWebView.getSettings();

        // The page and the AndroidJS bridge both rely on JavaScript, and DOM storage gives the
        // page localStorage and sessionStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(defaultUserAgent);

        // Exposes the bridge to page scripts as the global AndroidJS. Only methods marked
        // @JavascriptInterface can be called from there.
        mWebView.addJavascriptInterface(new AndroidJS(this), "AndroidJS");

        mWebView.setWebViewClient(new MyWebViewClient());
        // The bridge and the client are set before loading, so the first page load already has
        // both.
        mWebView.loadUrl(this.getApplicationContext().getString(R.string.pwa_url));
    }

    /**
     * Bridge called from page JavaScript on a WebView background thread. The getters read activity
     * fields directly and return at once. Methods that touch views or start Firestore work post to
     * the UI thread with runOnUiThread.
     */
    public class AndroidJS {
        Context mContext;
        AndroidJS(Context c) { mContext = c; }

        @JavascriptInterface
        public String getQRCode() {
            // Returns null when nothing has been scanned since the last clear.
            return qrCode;
        }

        @JavascriptInterface
        public boolean showMatchSubscriptionToggle() {
            // Returns true unconditionally, so the page always treats match subscription toggles
            // as available.
            return true;
        }

        @JavascriptInterface
        public String getSubscriptions() {
            // An empty string means no check has finished yet, so the page has to handle two
            // shapes. After a check it is a JSON object from team id to type list, for example
            // {"7":["x"]}, or {} when nothing is stored.
            if (userSubscriptions == null) return "";
            Log.d(TAG, "send " + userSubscriptions);
            return new JSONObject(userSubscriptions).toString();
        }

        @JavascriptInterface
        public String getMatchSubscriptions() {
            // Same contract as getSubscriptions, for the matches cache: an empty string before any
            // check, JSON afterwards.
            if (userMatchSubscriptions == null) return "";
            Log.d(TAG, "send match " + userMatchSubscriptions);
            return new JSONObject(userMatchSubscriptions).toString();
        }

        @JavascriptInterface
        public void clearQRCode() {
            // After this, getQRCode returns null until the listener stores the next scan.
            qrCode = null;
        }

        @JavascriptInterface
        public void openQR(){
            // Unlike barcodeOpen this only opens: a scanner that is already visible is left as it
            // is. It runs on the UI thread because it changes view visibility and starts the
            // camera.
            CustomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    CameraSourcePreview preview = findViewById(R.id.cameraPreview);

                    if(preview.getVisibility() != View.VISIBLE){
                        if(allPermissionsGranted()){
                            preview.setVisibility(View.VISIBLE);
                            createCameraSource();
                            startCameraSource();
                        }else{
                            getRuntimePermissions();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void checkSubscriptions() {
            CustomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "CHECK SUBSCRIPTIONS CALLED");
                    // The refresh is asynchronous and this returns before Firestore answers, so
                    // getSubscriptions called straight afterwards may still return the old cache
                    // or an empty string.
                    subscriptionCheck();
                }
            });
        }

        @JavascriptInterface
        public void checkMatchSubscriptions() {
            CustomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "CHECK MATCH SUBSCRIPTIONS CALLED");
                    // Also asynchronous: userMatchSubscriptions changes only when the Firestore
                    // read completes.
                    matchSubscriptionCheck();
                }
            });
        }

        @JavascriptInterface
        public void toggleSubscription(String teamId, String type, boolean shouldSubscribe) {
            CustomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "XXXX: [" + teamId + " - " + type + " - " + shouldSubscribe + "]");
                    // shouldSubscribe does not decide whether the type is added or removed.
                    // subscriptionToggle flips the stored type either way and uses the flag only
                    // to decide whether a topic call is made.
                    subscriptionToggle(teamId, type, shouldSubscribe);
                }
            });
        }

        @JavascriptInterface
        public void toggleMatchSubscription(String matchId, String type, boolean shouldSubscribe) {
            CustomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "XXXX: [" + matchId + " - " + type + " - " + shouldSubscribe + "]");
                    // Same rule as the team toggle: the stored type flips either way, and the flag
                    // only gates the FCM topic call.
                    matchSubscriptionToggle(matchId, type, shouldSubscribe);
                }
            });
        }

        @JavascriptInterface
        public void closeQR(){
            // Always hides the preview. It stops the camera only if a source was ever built, so
            // calling it with the scanner closed is harmless.
            CustomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraSourcePreview preview = findViewById(R.id.cameraPreview);

                    preview.setVisibility(View.GONE);

                    if(cameraSource != null){
                        CustomActivity.this.preview.stop();
                    }
                }
            });

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the camera if the scanner was open when the activity stopped. onStop stops the
        // preview but leaves it visible and keeps cameraSource.
        if(preview.getVisibility() == View.VISIBLE){
            startCameraSource();
        }
    }

    @Override
    public void onStop() {
        // Stops the preview before the superclass stop, so the camera is not held while the
        // activity is in the background.
        if(cameraSource != null){
            preview.stop();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed(){
        // Back first steps through the WebView's history and leaves the activity only when there
        // is no earlier page.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Registers four high-importance channels with the fixed ids channel_1 to channel_4. Creating
     * a channel again with an existing id does not make a duplicate, so the repeated calls after
     * each token fetch add nothing new.
     */
    private void createNotificationsChannel(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older versions skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("channel_1", "Generales", NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel("channel_2", "Goles", NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel("channel_3", "Tarjetas y Sustituciones", NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel("channel_4", "Inicio y Fin de Partidos", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Does nothing until createCameraSource has set cameraSource. The null checks on preview and
     * graphicOverlay only log. On IOException the source is released and set to null so that a
     * later createCameraSource builds a fresh one.
     */
    private void startCameraSource() {
        if (cameraSource != null) {

            try {
                if (preview == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }

                preview.start(cameraSource, graphicOverlay);


            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Reads the token document once and replaces userSubscriptions with its teams map. A missing
     * document, a missing field or a failed read all give an empty map. After any completion the
     * cache is non-null, so getSubscriptions returns at least {}.
     */
    private void subscriptionCheck() {
        // userToken is set only when the FCM token callback has run; until then nothing is read.
        if (userToken == null) return;
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("notifications").document(userToken);

        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        if (document.get("teams") == null) {
                            userSubscriptions = new HashMap<String, Object>();
                        }else{
                            // The cache holds the map object taken from this snapshot, and the
                            // toggle methods later put lists into that same object.
                            userSubscriptions = (Map<String, Object>) document.get("teams");
                        }

                    } else {
                        userSubscriptions = new HashMap<String, Object>();
                    }
                } else {
                    userSubscriptions = new HashMap<String, Object>();
                }
            };
        });
    }


    /************************************
     *
     *  MATCH SUBSCRIPTIONS
     *
     ************************************
     */
    private void matchSubscriptionCheck() {

        // Mirrors subscriptionCheck for the matches field and userMatchSubscriptions, with a log
        // line for each branch. A failed read also replaces the cache with an empty map instead of
        // keeping the old one.
        Log.d(TAG, "matchSubscriptionCheck START...");
        if (userToken == null) return;
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("notifications").document(userToken);

        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                Log.d(TAG, "matchSubscriptionCheck COMPLETED");
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "Firebase Document EXISTS");
                        if (document.get("matches") == null) {
                            userMatchSubscriptions = new HashMap<String, Object>();
                            Log.d(TAG, "matchSubscriptionCheck NOT EXISTS");
                        }else{
                            Log.d(TAG, "matchSubscriptionCheck EXISTS");
                            userMatchSubscriptions = (Map<String, Object>) document.get("matches");
                        }

                    } else {
                        Log.d(TAG, "matchSubscriptionCheck NOT EXISTS");
                        userMatchSubscriptions = new HashMap<String, Object>();
                    }
                } else {
                    Log.d(TAG, "matchSubscriptionCheck ERROR");
                    userMatchSubscriptions = new HashMap<String, Object>();
                }
            };
        });
    }

    /**
     * Reads the token document, flips type in the list stored under matchId, writes the whole
     * matches map back with update and mirrors the list into userMatchSubscriptions. If the
     * document does not exist yet, it is created with set. Any FCM topic call follows
     * shouldSubscribe.
     */
    private void matchSubscriptionToggle(String matchId, String type, boolean shouldSubscribe) {

        if (userToken == null) return;
        DocumentReference tokenRef = FirebaseFirestore.getInstance().collection("notifications").document(userToken);
        Log.d(TAG, "Token: " + userToken);
        tokenRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "Token Exists in Firestore");

                        // update replaces the whole matches field with this map, so the lists of
                        // every other match are written back exactly as they were read.
                        Map<String, Object> documentSubscriptions = (Map<String, Object>) document.get("matches");

                        if(documentSubscriptions == null){
                            documentSubscriptions = new HashMap<String, Object>();
                        }

                        // Filled from the document when no check ran yet.
                        if(userMatchSubscriptions == null){
                            // The copy is shallow, and the puts below store one list object in
                            // both maps, so the cache and the written map share each edited list.
                            userMatchSubscriptions = new HashMap<String, Object>(documentSubscriptions);
                        }

                        // The branch depends on the key being present, not on what the list holds,
                        // so an entry with an empty list still takes this path.
                        if(documentSubscriptions.get(matchId) != null){
                            // match exists subscription
                            Log.d(TAG, "Match Exist in token Firestore: " + documentSubscriptions.get(matchId));

                            // This list is edited in place and then stored back under the same key
                            // in both maps.
                            ArrayList<String> matchSubscriptionList = (ArrayList<String>) documentSubscriptions.get(matchId);

                            // Flips membership. With list [a, b], type a removes the first equal
                            // entry and gives [b]; the topic match_id_a is left only if
                            // shouldSubscribe is false. Type c gives [a, b, c] and subscribes only
                            // if shouldSubscribe is true. A flag that disagrees with the stored
                            // state changes Firestore but not FCM.
                            if(matchSubscriptionList.contains(type)){
                                Log.d(TAG, type + " exists for Match/token Firestore" + documentSubscriptions.get(matchId));
                                // type exists
                                matchSubscriptionList.remove(type);
                                documentSubscriptions.put(matchId, matchSubscriptionList);
                                userMatchSubscriptions.put(matchId, matchSubscriptionList);

                                // The update result is not awaited, so the topic call below runs
                                // whether or not the write succeeds.
                                tokenRef.update("matches", documentSubscriptions);
                                Log.d(TAG, "Subscription Update: " + documentSubscriptions);

                                if(!shouldSubscribe) {
                                    unsubscribeFromTopic("match", matchId, type);
                                }
                            }else{
                                // type not exists
                                Log.d(TAG, type + " NOT exists for Match/token Firestore" + documentSubscriptions.get(matchId));

                                matchSubscriptionList.add(type);
                                documentSubscriptions.put(matchId, matchSubscriptionList);
                                userMatchSubscriptions.put(matchId, matchSubscriptionList);
                                tokenRef.update("matches", documentSubscriptions);
                                Log.d(TAG, "Subscription Update: " + documentSubscriptions);

                                if(shouldSubscribe) {
                                    subscribeToTopic("match", matchId, type);
                                }
                            }

                        }else{
                            // Unknown match: a one-element list is stored whatever shouldSubscribe
                            // is, so the first toggle always records the type.
                            Log.d(TAG, "Match NOT exists in token Firestore: " + documentSubscriptions.get(matchId));

                            ArrayList<String> matchSubscriptionList = new ArrayList<String>();
                            matchSubscriptionList.add(type);
                            documentSubscriptions.put(matchId, matchSubscriptionList);
                            userMatchSubscriptions.put(matchId, matchSubscriptionList);
                            tokenRef.update("matches", documentSubscriptions);
                            Log.d(TAG, "Subscription Update: " + documentSubscriptions);

                            if(shouldSubscribe) {
                                subscribeToTopic("match", matchId, type);
                            }
                        }

                    } else {
                        // No existe el token registrado en firestore
                        Log.d(TAG, "Not Exists Token in Firestore");

                        // No document yet: set creates it with only the matches field, for example
                        // {matches: {m1: [a]}}. A later team toggle then finds the document and
                        // adds teams with update.
                        ArrayList<String> matchSubscriptionsList = new ArrayList<String>();
                        matchSubscriptionsList.add(type);

                        Map<String, Object> matchSubscriptions = new HashMap<String, Object>();

                        matchSubscriptions.put(matchId, matchSubscriptionsList);

                        // The cache is created empty rather than copied here, because there is no
                        // document to copy from.
                        if(userMatchSubscriptions == null){
                            userMatchSubscriptions = new HashMap<String, Object>();
                        }
                        userMatchSubscriptions.put(matchId, matchSubscriptionsList);

                        Map<String, Object> docData = new HashMap<>();
                        docData.put("matches", matchSubscriptions);

                        tokenRef.set(docData)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(TAG, "Token saved in Firestore");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.w(TAG, "Error writing document", e);
                                    }
                                });

                        // The topic subscription starts at once and does not wait for set to
                        // succeed.
                        if(shouldSubscribe) {
                            subscribeToTopic("match", matchId, type);
                        }
                    }

                } else {
                    // A failed read changes neither Firestore, the cache nor any topic.
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });
    }


    /**
     * Team counterpart of matchSubscriptionToggle, using the teams field and team_ topics with the
     * same flip and flag rules. The difference is that userSubscriptions is never created here.
     * Toggles made before subscriptionCheck completes therefore reach Firestore but not the cache,
     * until the next check reloads it.
     */
    private void subscriptionToggle(String teamId, String type, boolean shouldSubscribe) {

        if (userToken == null) return;
        DocumentReference tokenRef = FirebaseFirestore.getInstance().collection("notifications").document(userToken);

        tokenRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d(TAG, "Token Exists in Firestore");

                        // The whole teams map is read here and written back below, so the other
                        // teams' lists are kept as read.
                        Map<String, Object> documentSubscriptions = (Map<String, Object>) document.get("teams");

                        if(documentSubscriptions == null){
                            documentSubscriptions = new HashMap<String, Object>();
                        }

                        // An existing key flips the type in its list. An unknown key starts a new
                        // list holding only this type.
                        if(documentSubscriptions.get(teamId) != null){
                            // team exists subscription
                            Log.d(TAG, "Team Exist in token Firestore: " + documentSubscriptions.get(teamId));

                            ArrayList<String> teamSubscriptionList = (ArrayList<String>) documentSubscriptions.get(teamId);

                            // For example, with [x] stored for team 7, type x is removed, giving
                            // [], and team_7_x is unsubscribed only when shouldSubscribe is false.
                            if(teamSubscriptionList.contains(type)){
                                Log.d(TAG, type + " exists for Team/token Firestore" + documentSubscriptions.get(teamId));
                                // type exists
                                teamSubscriptionList.remove(type);
                                // The same list object goes into the written map and, when it
                                // exists, the cache, so both show the removal.
                                documentSubscriptions.put(teamId, teamSubscriptionList);
                                if (userSubscriptions != null) userSubscriptions.put(teamId, teamSubscriptionList);

                                // The update is not awaited, so the unsubscribe below runs even if
                                // the write fails.
                                tokenRef.update("teams", documentSubscriptions);
                                Log.d(TAG, "Subscription Update: " + documentSubscriptions);

                                if(!shouldSubscribe) {
                                    unsubscribeFromTopic("team", teamId, type);
                                }
                            }else{
                                // type not exists
                                Log.d(TAG, type + " NOT exists for Team/token Firestore" + documentSubscriptions.get(teamId));

                                // Adding type: the list is stored back and written whole, and
                                // team_id_type is subscribed only when shouldSubscribe is true.
                                teamSubscriptionList.add(type);
                                documentSubscriptions.put(teamId, teamSubscriptionList);
                                if (userSubscriptions != null) userSubscriptions.put(teamId, teamSubscriptionList);
                                tokenRef.update("teams", documentSubscriptions);
                                Log.d(TAG, "Subscription Update: " + documentSubscriptions);

                                if(shouldSubscribe) {
                                    subscribeToTopic("team", teamId, type);
                                }
                            }

                        }else{
                            Log.d(TAG, "Team NOT exists in token Firestore: " + documentSubscriptions.get(teamId));

                            // The new list always holds the type, whatever shouldSubscribe is. The
                            // flag only gates the topic call.
                            ArrayList<String> teamSubscriptionList = new ArrayList<String>();
                            teamSubscriptionList.add(type);
                            documentSubscriptions.put(teamId, teamSubscriptionList);
                            if (userSubscriptions != null) userSubscriptions.put(teamId, teamSubscriptionList);
                            tokenRef.update("teams", documentSubscriptions);
                            Log.d(TAG, "Subscription Update: " + documentSubscriptions);

                            if(shouldSubscribe) {
                                subscribeToTopic("team", teamId, type);
                            }
                        }

                    } else {
                        // No existe el token registrado en firestore
                        Log.d(TAG, "Not Exists Token in Firestore");

                        // New document holding only the teams field. A later match toggle finds it
                        // and adds matches with update.
                        ArrayList<String> teamSubscriptionList = new ArrayList<String>();
                        teamSubscriptionList.add(type);

                        Map<String, Object> teamSubscription = new HashMap<String, Object>();

                        teamSubscription.put(teamId, teamSubscriptionList);
                        // When the cache is still null, this list is kept only in Firestore until
                        // the next subscriptionCheck.
                        if (userSubscriptions != null) userSubscriptions.put(teamId, teamSubscriptionList);

                        Map<String, Object> docData = new HashMap<>();
                        docData.put("teams", teamSubscription);

                        tokenRef.set(docData)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d(TAG, "Token saved in Firestore");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.w(TAG, "Error writing document", e);
                                    }
                                });

                        // Subscribing starts at once, without waiting for set to finish.
                        if(shouldSubscribe) {
                            subscribeToTopic("team", teamId, type);
                        }
                    }

                } else {
                    // A failed read changes nothing, locally or in Firestore.
                    Log.d(TAG, "get failed with ", task.getException());
                }
            }
        });
    }

    /**
     * Builds the topic name as subType_id_type, for example team, 7 and x give team_7_x.
     * unsubscribeFromTopic builds the same form, so both address one topic. The outcome is logged
     * and shown as a short toast.
     */
    private void subscribeToTopic(String subType, String topic, String type) {
        topic = subType + "_" + topic + "_" + type;
        Log.d(TAG, "Start topic subscription: " + topic);

        // topic is reassigned above, so a final copy is taken: the anonymous listener may only
        // capture effectively final locals.
        String topicName = topic;
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = getString(R.string.msg_subscribed) + " " + topicName;
                        if (!task.isSuccessful()) {
                            msg = getString(R.string.msg_subscribe_failed) + " " + topicName;
                        }
                        Log.d(TAG, msg);
                        // Task listeners added without an executor run on the main thread, so the
                        // Toast can be shown directly here.
                        Toast.makeText(CustomActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Mirror of subscribeToTopic: it builds the same subType_id_type name and reports failure the
     * same way, with a log line and a toast.
     */
    private void unsubscribeFromTopic(String subType, String topic, String type) {
        topic = subType + "_" + topic + "_" + type;
        Log.d(TAG, "Start topic unsubscription: " + topic);

        // Final copy for the listener, for the same capture reason as in subscribeToTopic.
        String topicName = topic;
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = getString(R.string.msg_unsubscribed) + " " + topicName;
                        if (!task.isSuccessful()) {
                            msg = getString(R.string.msg_unsubscribe_failed) + " " + topicName;
                        }
                        Log.d(TAG, msg);
                        Toast.makeText(CustomActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Builds a QR-only detector and a new BarcodeScanningProcessor on every call, but keeps an
     * existing cameraSource and hands it the new processor. Callers must call startCameraSource
     * afterwards; this does not start the camera.
     */
    private void createCameraSource(){

        FirebaseVisionBarcodeDetectorOptions options =
                new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(
                                FirebaseVisionBarcode.FORMAT_QR_CODE
                        )
                        .build();


        FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance()
                .getVisionBarcodeDetector(options);

        // The source is built only once and reused on later openings, unless startCameraSource has
        // set it back to null after an IOException.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }

        // Uses the back camera every time, including when the source is reused.
        cameraSource.setFacing(CameraSource.CAMERA_FACING_BACK);
        barcodeScanningProcessor = new BarcodeScanningProcessor(detector);
        // Through this listener a successful scan closes the camera and stores its value, with no
        // call from the page.
        barcodeScanningProcessor.setBarcodeResultListener(getBarcodeResultListener());

        cameraSource.setMachineLearningFrameProcessor(barcodeScanningProcessor);

    }

    /**
     * Each call returns a new listener. onSuccess acts only on frames with at least one barcode;
     * frames with none leave the scanner running. onFailure does nothing, so a detection error
     * leaves the preview open.
     */
    public BarcodeScanningProcessor.BarcodeResultListener getBarcodeResultListener(){
        return new BarcodeScanningProcessor.BarcodeResultListener() {
            @Override
            public void onSuccess(@Nullable Bitmap originalCameraImage, @NonNull final List<FirebaseVisionBarcode> barcodes, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay) {

                if(barcodes.size() > 0){
                    // Hide the preview and keep the first scanned value for the web page
                    CameraSourcePreview preview = findViewById(R.id.cameraPreview);
                    preview.setVisibility(View.GONE);

                    if(cameraSource != null){
                        CustomActivity.this.preview.stop();
                    }

                    // Overwrites any value the page has not read yet. When one frame holds several
                    // codes, only the first entry's raw value is kept.
                    qrCode = barcodes.get(0).getRawValue();

                }
            }

            @Override
            public void onFailure(@NonNull Exception e) {
            }
        };
    }

    /**
     * Checks every permission the manifest requests, as listed by getRequiredPermissions. An empty
     * list counts as all granted, which returns true.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions still missing, in one batch under PERMISSION_REQUESTS. If none
     * are missing it does nothing, so no result callback follows.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * Wraps ContextCompat.checkSelfPermission as a boolean: true only for PERMISSION_GRANTED.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {

            return true;

        }

        return false;
    }

    /**
     * Reads the manifest's requested permissions from the package info. A null or empty list, or
     * any exception from the lookup, gives an empty array, so callers never receive null.
     */
    private String[] getRequiredPermissions() {
        try {
            PackageInfo info =
                    this.getPackageManager()
                            .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);

            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;

            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Handles both permission requests, which share one request code. First, if this request
     * included CAMERA and every manifest permission is now granted, it opens the scanner. Then a
     * grant of the first listed permission starts anonymous sign-in and fetches the token again;
     * otherwise a denial toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Only the scanner asks for the camera, so a granted camera request opens it.
        if (allPermissionsGranted() && Arrays.asList(permissions).contains(Manifest.permission.CAMERA)){
            preview.setVisibility(View.VISIBLE);
            createCameraSource();
            startCameraSource();
        }
        if (requestCode == PERMISSION_REQUESTS) {
            // Only grantResults[0] is checked. For a scanner request for [CAMERA, X], granting
            // CAMERA and denying X still runs sign-in, while the scanner stays closed because
            // allPermissionsGranted is false.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // mAuth is assigned only here, so it stays null until a permission grant arrives.
                mAuth = FirebaseAuth.getInstance();

                // Passing the activity ties the listener to its lifecycle, so the listener is
                // removed when the activity stops.
                mAuth.signInAnonymously()
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // Sign in success
                                    Log.d(TAG, "signInAnonymously:success");
                                    mAuth.getCurrentUser();

                                } else {
                                    // If sign in fails, display a message to the user.
                                    Log.w(TAG, "signInAnonymously:failure", task.getException());
                                    Toast.makeText(CustomActivity.this, "Authentication failed.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                // Repeats onCreate's token steps: userToken is set again and the channels are
                // created again.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "FB Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                userToken = token;

                                // Log
                                String msg = getString(R.string.msg_token_fmt, token);
                                Log.d(TAG, "FB " + msg);

                                createNotificationsChannel();
                            }
                        });
            }else{
                // The denial toast appears for either request, because both share this request
                // code.
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
        // The superclass handler runs last, after this class has handled the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
