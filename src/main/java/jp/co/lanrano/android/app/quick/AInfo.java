/*
 * Runs a settings and info screen where clicks, switches and the back key all feed one small state
 * machine around a single overlay. onCreate inflates the layout and calls setupViews. setupViews
 * wires the click targets, reads three booleans from the default shared preferences and binds them
 * to switches. Each switch writes its changes back under the same key it was read from.
 * currentState pairs showWebView with handleBack: showing appends one WebView and marks it shown,
 * and the next back press removes and destroys it instead of finishing. The ad banner and
 * OtherUtil follow the activity's pause, resume and destroy calls.
 */
package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.aiming.mdt.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.tushu.ads.sdk.Utils.OtherUtil;
import com.tushu.ads.sdk.Utils.TSResourceUtil;
import com.tushu.ads.sdk.Views.TSBannerAdViewEx;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Settings and info screen. It wires the buttons and switches, shows the version name, and can lay
 * a WebView over webContainer. The back key removes that WebView before it leaves for ATop.
 */
public class AInfo extends Activity implements View.OnClickListener {

    private final static boolean enabledByDefault = true;
    private final static boolean disabledByDefault = false;

    /**
     * Set in setupViews. showWebView appends to it and handleBack removes its last child, so both
     * depend on setupViews having run first.
     */
    private FrameLayout webContainer;
    /**
     * Looked up in onCreate after setupViews. onPause, onResume and onDestroy forward to it, which
     * relies on onCreate having assigned it.
     */
    private TSBannerAdViewEx mAdBannerView;

    // Whether a web view is shown on top of the container
    private final static int stateShown = 222;
    private final static int stateHidden = 221;

    /**
     * Starts hidden, so the first back press returns to ATop unless an overlay has been opened.
     */
    private int currentState = stateHidden;


    /**
     * Must run after setContentView, because every findViewById here reads the inflated layout.
     * The region flag is checked only once, here, so a later change to it does not re-register the
     * call-to-action view.
     */
    private void setupViews()
    {


        findViewById(R.id.middle).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.native_ad_body).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.native_ad_fb_mediaview).setOnClickListener(this);
        findViewById(com.facebook.R.id.multiply).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.native_ad_icon_fl).setOnClickListener(this);

        // The call-to-action view is made visible and clickable only while the region flag is 0.
        // Otherwise it keeps its layout visibility and cannot reach showDialog.
        if (ConsentPrefs.getRegionFlag(getApplicationContext()) == 0) {
            findViewById(com.tushu.ads.sdk.R.id.native_ad_call_to_action).setVisibility(View.VISIBLE);
            findViewById(com.tushu.ads.sdk.R.id.native_ad_call_to_action).setOnClickListener(this);
        }

        webContainer = findViewById(com.facebook.R.id.message);

        showVersionName();


        // Each switch starts off. If reading preferences throws, these off values remain and the
        // switches are still wired below.
        boolean isSwitchFreeRotation = disabledByDefault;
        boolean isSwitchBlurDecOrder = disabledByDefault;
        boolean isSwitchVolumeMute = disabledByDefault;

        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);

            isSwitchFreeRotation = pref.getBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), false);

            // The inner try keeps the rotation value already read even if reading the other two
            // keys throws.
            try {
                isSwitchVolumeMute = pref.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), false);
                isSwitchBlurDecOrder = pref.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false);
            }
            catch (Exception ex) {
            }
        }
        catch (Exception ex) {
        }


        // Each switch gets its saved value before its listener is attached, so restoring the value
        // does not trigger a write back to preferences.
        Switch swiFreeRotation = findViewById(com.fancy.photo.blur.editor.R.id.setting_switch_free_rotation);
        swiFreeRotation.setChecked(isSwitchFreeRotation);
        swiFreeRotation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView,
                                                   boolean isChecked) {

                saveFreeRotation(isChecked);
            }
        });
        Switch swiBlurDecOrder = findViewById(com.fancy.photo.blur.editor.R.id.setting_switch_blur_dec_order);
        swiBlurDecOrder.setChecked(isSwitchBlurDecOrder);
        swiBlurDecOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView,
                                                   boolean isChecked) {

                saveBlurDecOrder(isChecked);
            }
        });
        Switch swiVolumeMute = findViewById(com.fancy.photo.blur.editor.R.id.setting_switch_volume_mute);
        swiVolumeMute.setChecked(isSwitchVolumeMute);
        // The mute switch goes through AInfoCheckListener, which calls setAppMuted. That changes
        // the ads SDK volume as well as the stored flag.
        swiVolumeMute.setOnCheckedChangeListener(new AInfoCheckListener(this));



    }

    /**
     * Writes under the same key that setupViews reads for the rotation switch. apply commits in
     * the background, and any exception is swallowed, so a failed write is silent.
     */
    private void saveFreeRotation(boolean isChecked)
    {
        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();


            editor.putBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), isChecked);

            editor.apply();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Same pattern as saveFreeRotation, under the key that setupViews reads for the blur order
     * switch.
     */
    private void saveBlurDecOrder(boolean isChecked)
    {
        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();


            editor.putBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), isChecked);

            editor.apply();
        }
        catch (Exception ex) {
        }
    }


    /**
     * Returns false instead of throwing when no app handles the market: URI. The only caller here
     * ignores the result.
     */
    private boolean openMarketPage()
    {
        // Start Google Play
        try {
            Uri uriMarket = Uri
                    .parse("market://details?id="
                            + getPackageName());
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, uriMarket);
            startActivity(intent);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }


    /**
     * If the package lookup throws, the trace is printed and the text view is still set, to the
     * initial value.
     */
    private void showVersionName()
    {
        PackageManager pm = getPackageManager();
        String versionName = "";

        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

            versionName = packageInfo.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView)findViewById(com.tushu.ads.sdk.R.id.native_ad_icon)).setText(versionName);
    }

    /**
     * Muting sets the ads SDK app volume to 0.0, and unmuting sets it to 0.01. The flag is then
     * stored under the key that setupViews reads for the mute switch, so the volume change takes
     * effect even if saving fails.
     */
    final void setAppMuted(boolean volumeMute)
    {
        if (volumeMute)
            MobileAds.setAppVolume(0.0f);
        else
            MobileAds.setAppVolume(0.01f);

        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();


            editor.putBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), volumeMute);

            editor.apply();
        }
        catch (Exception ex) {
        }
    }


    /**
     * The share text is a string resource, then the literal "(Android App)", a newline and the
     * store URL for this package. If no activity accepts the intent, a toast is shown instead.
     */
    private void shareApp()
    {
        String strUri = "https://play.google.com/store/apps/details?id="
                + getPackageName();
        Uri uri = Uri.parse(strUri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle)
                        + "(Android App)\n"
                        + uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        }
        catch (Exception e) {
            ToastHelper.showToast(getApplicationContext(),
                    getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2));
        }
    }


    /**
     * Adds a full-size WebView as the last child of webContainer. Which string resource it loads
     * depends on whether the region flag is 0.
     */
    private void showWebView()
    {
        // One overlay at a time, so a single back press always closes it.
        if (currentState == stateShown) {
            return;
        }
        WebView webView = new WebView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Added as the last child, which is what handleBack relies on when it takes the last child
        // back out.
        webContainer.addView(webView, layoutParams);

        if (ConsentPrefs.getRegionFlag(getApplicationContext()) == 0) {
            webView.loadUrl(android.net.Uri.parse(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse)).toString());
        }
        else {
            webView.loadUrl(android.net.Uri.parse(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title)).toString());
        }

        // Set only after the view is added, so whenever the state says shown, handleBack finds a
        // WebView to remove.
        currentState = stateShown;
    }


    /**
     * Shared by the back key and the middle view's click. It works in two steps: with an overlay
     * open, a press closes it, and the next press leaves the screen.
     */
    private void handleBack()
    {
        switch (currentState) {
            case stateHidden:
                returnToTop();
                break;
            case stateShown:
                currentState = stateHidden;
                // Removes the last child, which is the WebView that showWebView appended, and
                // frees it.
                WebView webView = (WebView) webContainer.getChildAt(webContainer.getChildCount() - 1);
                webContainer.removeView(webView);
                webView.destroy();
                break;
        }
    }

    /**
     * Finishes with RESULT_OK and an intent naming ATop as the result data. It does not start ATop
     * itself; the activity that launched this one receives the result.
     */
    private void returnToTop()
    {
        Intent intent = new Intent(this, ATop.class);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reached only from the call-to-action click, and it only delegates.
     */
    private void showDialog()
    {
        showDialogWithOk();
    }

    /**
     * The OK button's listener is empty, so tapping it just dismisses the dialog.
     */
    private void showDialogWithOk()
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));

        builder.setMessage(getString(com.facebook.R.style.Base_Widget_AppCompat_CompoundButton_RadioButton))
            .setPositiveButton(getString(com.facebook.R.style.Base_Widget_AppCompat_Toolbar),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {

                           }
                       });

        builder.create();
        builder.show();
    }

    /**
     * Builds a consent form offering personalized, non-personalized and ad-free choices, using a
     * URL taken from a string resource. If that string is not a valid URL, privacyUrl stays null
     * and that null is passed to the builder.
     */
    private ConsentForm buildConsentForm()
    {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentForm form = new ConsentForm.Builder(this, privacyUrl)
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {

                    ConsentForm consentForm = buildConsentForm();
                    consentForm.show();
                }

                @Override
                public void onConsentFormOpened() {
                }

                @Override
                public void onConsentFormClosed(
                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                    // PERSONALIZED stores consent type 10 and NON_PERSONALIZED stores 11, each
                    // followed by a toast. Any other status clears the stored type and finishes
                    // with RESULT_CANCELED.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            ConsentPrefs.setAdsConsentType(getApplicationContext(), 10);
                            showChangedToast();
                            break;

                        case NON_PERSONALIZED:
                            ConsentPrefs.setAdsConsentType(getApplicationContext(), 11);
                            showChangedToast();
                            break;

                        default:
                            ConsentPrefs.resetAdsConsentType(getApplicationContext());
                            cancelAndReturn();
                            break;
                    }
                }

                @Override
                public void onConsentFormError(
                    String errorDescription) {

                    // A form error falls back to the same OK dialog that the call-to-action click
                    // shows.
                    showDialogWithOk();
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .withAdFreeOption()
            .build();

        return form;
    }

    /**
     * Same as returnToTop, but with RESULT_CANCELED.
     */
    private void cancelAndReturn()
    {
        Intent intent = new Intent(this, ATop.class);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void showChangedToast()
    {
        ToastHelper.showToast(getApplicationContext(), "Changed");
    }


    @Override
    public void onClick(View v) {

        // native_ad_call_to_action reaches this switch only when setupViews registered it, which
        // happens only at region flag 0.
        switch (v.getId()) {
            case R.id.middle:
                handleBack();
                break;
            case com.tushu.ads.sdk.R.id.native_ad_body:
                openMarketPage();
                break;
            case com.tushu.ads.sdk.R.id.native_ad_call_to_action:
                showDialog();
                break;

            case com.facebook.R.id.multiply:
                showWebView();
                break;

            case com.tushu.ads.sdk.R.id.native_ad_fb_mediaview:
                shareApp();
                break;

            case com.tushu.ads.sdk.R.id.native_ad_icon_fl:
                // Opens a URI read from a string resource with ACTION_VIEW.
                String strUri = getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle);
                Uri uri = Uri.parse(strUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }
    }


    /**
     * setupViews must follow setContentView. OtherUtil receives this activity as its context
     * before the banner is looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(com.tushu.ads.sdk.R.layout.activity_tsmain2);

        setupViews();

        // Init OtherUtil
        OtherUtil.setInnerContext(this);
        //init ads view
        mAdBannerView = this
                .findViewById(TSResourceUtil.getId(this, "ad_banner_id"));


    }

    /**
     * Releases the banner before the superclass teardown.
     */
    @Override
    protected void onDestroy()
    {
        mAdBannerView.onDestroy();
        super.onDestroy();
    }


    /**
     * Consumes the back key so that handleBack decides between closing the overlay and finishing.
     * Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return false;
    }



    /**
     * Pauses the banner and OtherUtil before super, the reverse of onResume, where super runs
     * first.
     */
    @Override
    protected void onPause() {
        mAdBannerView.onPause();
        OtherUtil.activityPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdBannerView.onResume();
        OtherUtil.setInnerContext(this);
        OtherUtil.activityResume(this);
    }
}
