/*
 * Runs a screen for an image passed in by URI, where the clicks either share that image or finish
 * the activity. onCreate goes full screen and shows a popup ad. It then reads the image URI and a
 * rating flag from the launching intent, increments a stored launch counter, may show a rating
 * dialog, and finally wires the click targets. shareToPackage sends the image to the first
 * installed activity whose class name contains a given fragment. shareImage sets no target and
 * leaves the choice to the system.
 */
package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.R;
import com.tushu.ads.sdk.TSAdProxy;
import com.tushu.ads.sdk.Utils.OtherUtil;

import java.util.List;

public class ASave extends Activity implements View.OnClickListener {

    private final static boolean initTrue = true;
    private final static boolean initFalse = false;
    /**
     * Set in onCreate from the SEND_IMAGE_URI extra. Both share paths parse it.
     */
    private String imageUri;
    private Intent addShareExtras(Intent intent)
    {
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title));

        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }




    private void setupClickListeners()
    {

        findViewById(R.id.text).setOnClickListener(this);
        findViewById(R.id.submit_area).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_star5).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_out_img).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_star2).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_star1).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_star3).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_good_photo).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_star4).setOnClickListener(this);
    }

    /**
     * Both rate dialog buttons that call this store false. Write failures are silent.
     */
    private void saveAskForRating(boolean ask)
    {
        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean(getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), ask);

            editor.apply();
        }
        catch (Exception e) {
        }
    }


    /**
     * Queries the activities that can handle the share intent and tries each one whose class name
     * contains pack. The first startActivity that succeeds returns. If nothing matches, or every
     * launch throws, a toast is shown.
     */
    private void shareToPackage(String pack)
    {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent = addShareExtras(intent);

        final PackageManager manager = getPackageManager();
        final List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        final int count = infos.size();
        for (int i = 0; i < count; i++) {
            final ResolveInfo item = infos.get(i);

            // This is a substring test on the activity class name, not the package name. For
            // example, ".line." matches a.line.B but not a.online.B, because the fragment needs a
            // dot on each side.
            if (item.activityInfo.name.contains(pack)) {
                final ActivityInfo info = item.activityInfo;
                intent.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));

                try {
                    startActivity(intent);
                    return;
                }
                catch (Exception e) {
                }
            }
        }

        ToastHelper.showToast(getApplicationContext(),
                getString(R.style.Base_Widget_AppCompat_PopupMenu_Overflow));

    }

    /**
     * Unlike shareToPackage, no component is set, so the system picks the target. The text extra
     * is "by", a string resource, and "(Android App)".
     */
    private void shareImage()
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        intent.putExtra(Intent.EXTRA_TEXT, "by " + getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title) + " (Android App)");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        }
        catch (Exception e) {
            ToastHelper.showToast(getApplicationContext(),
                    getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2));
        }
    }

    /**
     * Read from the SEND_AKE_RATING extra in onCreate; false when the extra is absent.
     */
    private boolean ratingEnabled = initFalse;
    /**
     * Uses the device default dialog theme from API 14 on, and the plain activity context before
     * that. The positive button stores false and opens the store page, the negative button only
     * stores false, and the neutral button has no listener and just dismisses.
     */
    private void showRateDialog()
    {
        AlertDialog.Builder builder;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            builder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        }
        else {
            builder =
                new AlertDialog.Builder(this);
        }


        builder.setTitle(getString(R.style.Base_V26_Theme_AppCompat_Light))
            .setMessage(getString(R.style.Base_V26_Theme_AppCompat))
            .setPositiveButton(getString(R.style.Base_V23_Theme_AppCompat_Light),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        saveAskForRating(false);
                        openMarketPage();
                    }
                })
            .setNeutralButton(getString(R.style.Base_V22_Theme_AppCompat_Light), null)
                .setNegativeButton(getString(R.style.Base_V23_Theme_AppCompat),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               saveAskForRating(false);
                           }
                       });


        builder.create();
        builder.show();
    }

    /**
     * Reads the stored count, 0 when absent, and writes it back plus one, so the first launch
     * stores 1.
     */
    private void incrementLaunchCount()
    {
        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();

            int launchCount = pref.getInt(getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);

            editor.putInt(getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), ++launchCount);

            editor.apply();
        }
        catch (Exception e) {
        }
    }


    /**
     * Called only from the rate dialog's positive button, which ignores the returned boolean.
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
     * Four targets share to fixed class name fragments and one shares generically. text and
     * star_star4 finish with RESULT_OK and an empty intent. submit_area and star_good_photo finish
     * without setting a result, so the caller sees RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case com.tushu.ads.sdk.R.id.star_star1:
                shareToPackage(".instagram.");
                break;

            case com.tushu.ads.sdk.R.id.star_star2:
                shareToPackage(".line.");
                break;

            case com.tushu.ads.sdk.R.id.star_star5:
                shareToPackage(".twitter.");
                break;

            case com.tushu.ads.sdk.R.id.star_out_img:
                shareToPackage(".facebook.");
                break;

            case com.tushu.ads.sdk.R.id.star_star3:
                shareImage();
                break;

            case R.id.text:
            case com.tushu.ads.sdk.R.id.star_star4:
                setResult( Activity.RESULT_OK, new Intent());
                finish();
                break;


            case R.id.submit_area:
            case com.tushu.ads.sdk.R.id.star_good_photo:
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Full screen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(com.tushu.ads.sdk.R.layout.activity_web_game);

        // Init OtherUtil
        OtherUtil.setInnerContext(this);

        TSAdProxy.getInstance().showPopupAd(this);

        // Get extras
        Bundle extras = getIntent().getExtras();

        imageUri = extras.getString("SEND_IMAGE_URI");
        ratingEnabled = getIntent().getBooleanExtra("SEND_AKE_RATING", initFalse);

        // Runs on every creation, including recreation after a configuration change, since
        // savedInstanceState is not checked.
        incrementLaunchCount();

        // Whether the dialog appears depends only on the intent extra, not on the value that
        // saveAskForRating stores.
        if (ratingEnabled)
            showRateDialog();

        setupClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.gc();
    }



    /**
     * Back finishes without setting a result. Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }




    @Override
    protected void onPause() {

        super.onPause();

        OtherUtil.activityPause(this);
    }

    /**
     * Unlike AInfo's onPause, super runs first in both pause and resume here, then OtherUtil is
     * notified.
     */
    @Override
    protected void onResume() {
        super.onResume();

        OtherUtil.setInnerContext(this);
        OtherUtil.activityResume(this);
    }
}
