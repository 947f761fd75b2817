/*
 * Launch screen that reads screen geometry and any image sent in by another app, settles ad
 * consent, and gets storage permission before moving on. onCreate stores screen sizes in default
 * SharedPreferences and puts any incoming image URI into sourceUri and hasIncomingImage. It then
 * starts the consent check. Every consent outcome that does not end the activity, including a
 * failed update, reaches checkPermissionAndProceed. That method either opens ACrop for the
 * incoming image or asks for storage permission. onRequestPermissionsResult, onActivityResult and
 * onClick then update storagePermissionGranted and the showCustom and small views. Opening ACrop
 * or ImageGridActivity finishes this activity.
 */
package jp.co.lanrano.android.app.quick;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;

import com.fancy.photo.blur.editor.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tushu.ads.sdk.TSAdProxy;
import com.tushu.ads.sdk.Utils.OtherUtil;
import com.tushu.ads.sdk.Utils.TSResourceUtil;
import com.tushu.ads.sdk.Utils.UpdateUtil;
import com.tushu.ads.sdk.Views.TSBannerAdViewEx;

import java.net.MalformedURLException;
import java.net.URL;

public class ATop extends Activity implements View.OnClickListener {
    private ConsentForm consentForm;
    private final boolean startAdEnabled = true;
    private final boolean debugMode = false;

    private Uri sourceUri;
    private float screenWidth, screenHeight, availableHeight;
    /**
     * Decides how saveScreenSettings derives its max and min sizes. It starts as true and the only
     * assignment, in onClick, also sets it to true.
     */
    private boolean fullScreenMode = true;
    /**
     * Set once in onCreate from readIntentImage. It decides whether granted permission leads
     * straight to ACrop.
     */
    private boolean hasIncomingImage = false;
    /**
     * Cached result of the storage permission check. onCreate, onClick, onActivityResult and
     * onRequestPermissionsResult refresh it, and checkPermissionAndProceed reads it.
     */
    private boolean storagePermissionGranted = false;
    /**
     * Request code for the app details settings screen. It must stay a compile-time constant
     * because onActivityResult uses it as a case label.
     */
    private final int settingsRequestCode = 2222;
    /**
     * The consent callback overwrites inEea. testConsentMode gates the test-device and forced-EEA
     * setup in requestConsent.
     */
    boolean inEea = true, testConsentMode = false;

    /**
     * Found by resource name in onCreate. onPause, onResume and onDestroy call it without a null
     * check, so the layout must contain that id.
     */
    private TSBannerAdViewEx mAdBannerView;

    /**
     * Sends taps from the info, edit, shortcut and splash views to onClick. It must run after
     * setContentView, because findViewById needs the layout.
     */
    private void bindClickListeners() {
        findViewById(R.id.top_info).setOnClickListener(this);
        findViewById(R.id.top_img_info).setOnClickListener(this);
        findViewById(R.id.top_toedit_full).setOnClickListener(this);
        findViewById(R.id.top_txt_edit_full).setOnClickListener(this);
        findViewById(R.id.shortcut).setOnClickListener(this);

        findViewById(R.id.splash_star).setOnClickListener(this);
        findViewById(R.id.splash_icon).setOnClickListener(this);
    }

    /**
     * Saves the chosen image URI as a string under a resource-named preference key, the same key
     * ImageDetailActivity.saveCurrentImagePath writes. A null sourceUri makes toString throw; the
     * empty catch swallows that, so nothing is saved.
     */
    private void saveImageUri(final Uri sourceUri) {
        try {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(getResources().getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse),
                    sourceUri.toString());
            editor.apply();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Called only from onClick once permission is granted. With an incoming image it goes to
     * ACrop, otherwise to ImageGridActivity, and both paths finish this activity.
     */
    private void openNextScreen(final boolean imageSelected) {
        if (imageSelected) {
            openCropActivity();
        } else {
            openGridActivity();
        }
    }

    /**
     * Fills screenWidth and screenHeight from the default display, using the older getWidth and
     * getHeight if getSize throws. It then sets availableHeight to the height minus three
     * dimension resources: if those add up to 200 px, a 1920 px screen gives 1720. If a dimension
     * is missing, availableHeight keeps its previous value, 0 on the first run.
     */
    private void measureScreen() {
        try {
            final Display display = getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } catch (final Exception e) {
            final Display display = getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        try {
            availableHeight = screenHeight - (getResources().getDimension(R.dimen.cdts_h59dp)
                    + getResources().getDimension(R.dimen.cdts_chart_radius)
                    + getResources().getDimension(R.dimen.activity_horizontal_margin));
        } catch (Resources.NotFoundException e) {
            e.getMessage();
        }

    }


    /**
     * Writes the measured sizes and a derived max and min size to default preferences, so it must
     * run after measureScreen. In full-screen mode max is the width and min the available height.
     * Otherwise both become the smaller of the two, so a 1080 px width with 1720 px available
     * gives 1080 for both. Values are truncated to int, and exceptions while writing are
     * swallowed.
     */
    @SuppressLint("NewApi")
    private void saveScreenSettings() {
        final Resources resources = getResources();
        float maxSize, minSize;
        try {
            if (fullScreenMode) {
                maxSize = screenWidth;
                minSize = availableHeight;
            } else {
                if (screenWidth <= availableHeight) {
                    maxSize = minSize = screenWidth;
                } else {
                    maxSize = minSize = availableHeight;
                }
            }
        } catch (final Exception e) {
            // Fallback sizes stored if choosing max and min throws.
            maxSize = 500;
            minSize = 600;
        }
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt(resources.getString(com.facebook.R.style.TextAppearance_AppCompat_Display2),
                    (int) screenWidth);
            editor.putInt(resources.getString(com.facebook.R.style.TextAppearance_AppCompat_Display1),
                    (int) screenHeight);
            editor.putInt(resources.getString(com.facebook.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Small),
                    (int) availableHeight);
            editor.putInt(resources.getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead), (int) maxSize);
            editor.putInt(resources.getString(com.facebook.R.style.TextAppearance_AppCompat_Small_Inverse),
                    (int) minSize);
            editor.putBoolean(resources.getString(com.facebook.R.style.Base_Widget_AppCompat_AutoCompleteTextView),
                    fullScreenMode);
            editor.putString(resources.getString(com.facebook.R.style.Base_Widget_AppCompat_CompoundButton_Switch),
                    ToastHelper.getCode(this));
            editor.apply();
        } catch (final Exception e) {
            e.getMessage();
        }
    }

    /**
     * Looks for an image URI first in the share intent's EXTRA_STREAM extra, then in the intent
     * data. A missing bundle or extra throws NullPointerException, which is logged and leads to
     * the data fallback. Returns true only when one source gave a URI, leaving it in sourceUri for
     * openCropActivity.
     */
    private boolean readIntentImage() {
        sourceUri = null;
        try {
            Bundle bundle = getIntent().getExtras();
            Object object = bundle.get("android.intent.extra.STREAM");
            sourceUri = Uri.parse(object.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sourceUri == null) {
            try {
                sourceUri = getIntent().getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sourceUri != null;
    }

    /**
     * Stores sourceUri in preferences before starting ACrop. It then finishes so back navigation
     * does not return to this screen.
     */
    private void openCropActivity() {
        saveImageUri(sourceUri);
        startActivity(new Intent(this, ACrop.class));
        finish();
    }

    private void openGridActivity() {
        startActivity(new Intent(this, ImageGridActivity.class));
        finish();
    }

    /**
     * Opens this app's system details page, where permissions can be granted by hand. The result
     * arrives in onActivityResult under settingsRequestCode.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, settingsRequestCode);
    }


    /**
     * Reports whether WRITE_EXTERNAL_STORAGE is currently granted. onCreate calls it only on API
     * 23 and above.
     */
    private boolean hasStoragePermission() {
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 1003, which onRequestPermissionsResult
     * matches.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
        }
    }

    /**
     * Fetches consent status through the consent SDK and sets ads and analytics behaviour from it.
     * Only when testConsentMode is set are the listed test devices registered and the geography
     * forced to EEA.
     */
    private void requestConsent() {
        if (testConsentMode) {
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("BAA66F9CEB55B37E279028632827F880");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("99C3CC4B955E0B31901FFE8EF960080D");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("16A450239C9881749638B76E06E057B6");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("B4B9E02D044D4E48AF9DA1D9E6CDF4B5");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("B8B7CC443D3A98FF95713CD27731E9DF");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("484498AFFF7A08A464A6A8ED4ACFE4CD");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("AAAD8BCE2BEC6446B645688CCA4EE6BB");
            ConsentInformation.getInstance(getApplicationContext())
                    .setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
        String[] publisherIds = {"pub-0000000000000000"};

        // Both callbacks lead to checkPermissionAndProceed unless the consent form ends the
        // activity. A failed update is recorded and otherwise treated like settled consent.
        ConsentInformation.getInstance(getApplicationContext()).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // An unknown location counts as EEA. Users whose region cannot be determined
                // therefore get the consent path with analytics collection switched off.
                inEea = ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown();
                if (inEea) {
                    ConsentPrefs.setRegionFlag(getApplicationContext(), 0);

                    FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(false);

                    // Stored consent type is 11 for non-personalized and 10 for personalized. Any
                    // other status, such as unknown, loads the consent form instead of proceeding.
                    switch (consentStatus) {
                        case NON_PERSONALIZED:
                            ConsentPrefs.setAdsConsentType(getApplicationContext(), 11);
                            onConsentResolved();
                            break;
                        case PERSONALIZED:
                            ConsentPrefs.setAdsConsentType(getApplicationContext(), 10);
                            onConsentResolved();
                            break;
                        default:
                            // consentForm must be assigned before load(), because
                            // onConsentFormLoaded calls show() through this field.
                            consentForm = buildConsentForm();
                            consentForm.load();
                            break;
                    }

                } else {
                    // Outside the EEA, personalized ads (type 10) and analytics are enabled
                    // without asking.
                    ConsentPrefs.setRegionFlag(getApplicationContext(), 1);

                    ConsentPrefs.setAdsConsentType(getApplicationContext(), 10);

                    FirebaseAnalytics.getInstance(getApplicationContext()).setAnalyticsCollectionEnabled(true);

                    onConsentResolved();
                }

                // Runs after either branch and clears any failure flag left by
                // onFailedToUpdateConsentInfo.
                ConsentPrefs.setUpdateFailed(getApplicationContext(), false);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                // Consent stays unresolved, but the flow still continues to the permission step.
                ConsentPrefs.setUpdateFailed(getApplicationContext(), true);
                checkPermissionAndProceed();
            }
        });
    }

    /**
     * Builds a consent form offering personalized, non-personalized and ad-free choices, with the
     * privacy URL read from a string resource. If that string is not a valid URL, privacyUrl stays
     * null and is passed as is. The form shows itself as soon as it finishes loading.
     */
    private ConsentForm buildConsentForm() {
        URL privacyUrl = null;
        try {

            privacyUrl = new URL(getString(
                    com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return new ConsentForm.Builder(ATop.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefProvided) {
                        // Only a personalized or non-personalized choice continues. Any other
                        // closing status finishes the activity, as does a form error.
                        switch (consentStatus) {
                            case NON_PERSONALIZED:
                                ConsentPrefs.setAdsConsentType(getApplicationContext(), 11);
                                onConsentResolved();
                                break;
                            case PERSONALIZED:
                                ConsentPrefs.setAdsConsentType(getApplicationContext(), 10);
                                onConsentResolved();
                                break;
                            default:
                                exitApp();
                        }
                    }

                    @Override
                    public void onConsentFormError(String s) {
                        exitApp();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
    }

    /**
     * Finishes this activity when consent cannot be settled.
     */
    private void exitApp() {
        finish();
    }

    private void onConsentResolved() {
        checkPermissionAndProceed();
    }

    /**
     * With permission granted, it continues to ACrop only if an image came in; otherwise nothing
     * happens here and the user moves on through onClick. Without permission it asks for it, and
     * the answer reaches onRequestPermissionsResult.
     */
    private void checkPermissionAndProceed() {
        if (storagePermissionGranted) {
            if (hasIncomingImage) {
                openCropActivity();
            }
        } else {
            requestStoragePermission();
        }
    }


    /**
     * Initializes Google Mobile Ads with an app id from a string resource and sets the ad volume:
     * 0 when a stored preference flag is true, otherwise 0.01. If reading the flag fails, it stays
     * false; any error during initialization is ignored.
     */
    private void initMobileAds() {
        boolean muteStartupAudio = false;
        try {
            muteStartupAudio = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), false);
        } catch (Exception ignored) {
        }
        try {
            MobileAds.initialize(getApplicationContext(),
                    getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse));
            if (muteStartupAudio)
                MobileAds.setAppVolume(0);
            else
                MobileAds.setAppVolume(0.01f);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case settingsRequestCode: {
                // On return from settings, permission is re-checked on API 23 and above and
                // requested again if still missing. The small view, which a denial may have shown,
                // is then hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    storagePermissionGranted = hasStoragePermission();
                    if (!storagePermissionGranted) {
                        requestStoragePermission();
                    }
                }
                findViewById(R.id.small).setVisibility(View.GONE);
            }
            break;
            // Request 10003 is the AInfo screen opened from onClick. Any result other than
            // RESULT_OK finishes this activity.
            case 10003: {
                if (resultCode != Activity.RESULT_OK) finish();
            }
            break;

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The first switch handles the shortcut and splash views whatever the state of showCustom.
        switch (id) {
            case R.id.shortcut:
                // Hiding showCustom makes the second switch reachable again. Permission is then
                // re-checked and requested on API 23 and above.
                findViewById(R.id.showCustom).setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    storagePermissionGranted = hasStoragePermission();
                    if (!storagePermissionGranted) {
                        requestStoragePermission();
                    }
                }
                break;
            case com.tushu.ads.sdk.R.id.splash_icon:
                finish();
                break;
            case com.tushu.ads.sdk.R.id.splash_star:
                openAppSettings();
                break;
        }
        // Info and edit taps are ignored while showCustom is visible, so that panel must be
        // dismissed first.
        if (findViewById(R.id.showCustom).getVisibility() == View.GONE)
            switch (id) {
                case R.id.top_img_info:
                case R.id.top_info:
                    startActivityForResult(new Intent(ATop.this, AInfo.class), 10003);
                    break;
                case R.id.top_toedit_full:
                case R.id.top_txt_edit_full:
                    fullScreenMode = true;
                    // Each edit tap re-checks permission instead of trusting the cached flag. If
                    // granted, the incoming image or the gallery opens next.
                    storagePermissionGranted = hasStoragePermission();
                    if (storagePermissionGranted) {
                        openNextScreen(hasIncomingImage);
                    } else {
                        requestStoragePermission();
                    }
                    break;
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Order matters: the layout must exist before the banner and click views are looked up,
        // sizes are measured before they are saved, and permission and intent state are set before
        // requestConsent, whose callbacks read them.
        setContentView(R.layout.ad_admob_layout);

        OtherUtil.setInnerContext(this);
        OtherUtil.initAll_forSplash(this);

        TSAdProxy.getInstance().onCreate(this);
        TSAdProxy.getInstance().showStartAd(this);
        // The banner is found by resource name through the ad SDK, not through R.id.
        mAdBannerView = findViewById(TSResourceUtil.getId(this, "ad_banner_id"));


        UpdateUtil.checkUpdate(this);
        initMobileAds();

        measureScreen();
        saveScreenSettings();

        // Runtime permissions exist only from API 23, so older versions count as already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storagePermissionGranted = hasStoragePermission();
        } else {
            storagePermissionGranted = true;
        }

        hasIncomingImage = readIntentImage();
        bindClickListeners();
        requestConsent();

    }

    @Override
    protected void onDestroy() {
        mAdBannerView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mAdBannerView.onPause();
        OtherUtil.activityPause(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was interrupted, so nothing changes.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 1003: {
                    {
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Granted: hide the rationale panel, record the grant and go straight
                            // to ACrop if an image came in.
                            findViewById(R.id.showCustom).setVisibility(View.GONE);
                            storagePermissionGranted = true;
                            if (hasIncomingImage)
                                openCropActivity();
                        } else {
                            // Denied: show showCustom when a rationale should be shown, otherwise
                            // the small view, which onActivityResult hides after a return from
                            // settings.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                findViewById(R.id.showCustom).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.small).setVisibility(View.VISIBLE);
                            }
                        }
                        // Final check against the system state: if the flag says granted but the
                        // permission is not, showCustom is shown and the flag is cleared.
                        if (storagePermissionGranted && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            findViewById(R.id.showCustom).setVisibility(View.VISIBLE);
                            storagePermissionGranted = false;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdBannerView.onResume();
        // Registers this activity with OtherUtil again, as onCreate does.
        OtherUtil.setInnerContext(this);
        OtherUtil.activityResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


}
