/*
 * Runs the photo editing screen: onCreate restores settings from default shared preferences, wires
 * the toolbar views to onClick, sizes the buttons from a stored width, and then either reloads the
 * last image on LoadImageTask or opens the system picker. All drawing and effects live in
 * GraffitiView, which the activity holds in mGraffitiView and drives from click, slider and key
 * handlers. The flags pointMenuOpen, effectPanelOpen, moveMode, offsetPanelOpen, adjustPanelOpen
 * and eraserMode, plus currentMode, decide which branch a tap or back press takes. Saving runs
 * from the save button through toSave, saveImage and saveToFile to gotoSave, which starts ASave
 * for a result; onActivityResult turns that result into either the top screen or a return to
 * editing. Undo and redo run on UndoRedoTask, and blurSize is written back to preferences in
 * onDestroy so the next start restores it.
 */
package jp.co.lanrano.android.app.quick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tushu.ads.sdk.Utils.OtherUtil;
import com.tushu.ads.sdk.Utils.TSResourceUtil;
import com.tushu.ads.sdk.Views.TSBannerAdViewEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every toolbar view wired in onCreate uses this activity as its click listener, so onClick is one
 * dispatcher keyed on view id, and onLongClick acts only for the eraser button. Most handlers need
 * mGraffitiView, which stays null until an image loads, so they check it first.
 */
public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

    // UI components
    private GraffitiView mGraffitiView;
    /**
     * Found in onCreate through TSResourceUtil by the name "ad_banner_id". onResume, onPause and
     * onDestroy call it without a null check, so the layout must contain that view.
     */
    private TSBannerAdViewEx mAdBannerView;
    /**
     * Container that receives mGraffitiView once an image loads; setPreviewSize resizes it to the
     * view's reported width and height.
     */
    private RelativeLayout mLayout;
    /**
     * Bitmap written by the current save. saveImage recycles any earlier one before taking a new
     * copy from GraffitiView, and onDestroy recycles the last one.
     */
    private Bitmap mBitmap;
    /**
     * Brush-size slider. It is disabled while the adjust panel is open or a save choice is
     * pending, and re-enabled by toSave, resetState or setAdjustMode(false).
     */
    private SeekBar seekSize;
    /**
     * Assigned only by loadBannerAd.
     */
    private AdView adView;

    // State
    private int currentPanel;
    /**
     * View id of the sub menu now showing. switchSubMenu animates this one out and the new one in,
     * then stores the new id, so it must always name the visible sub menu.
     */
    private int currentSubMenu;
    /**
     * Active point type code, one of 32, 33, 34, 36 or 37 as mapped by getTextId and getImageId.
     * Eraser mode sends GraffitiView.ERASER instead but leaves this field alone, so leaving eraser
     * mode restores the previous type.
     */
    private int currentPointType;
    /**
     * Active effect tool code, one of 42, 43, 44, 46 or 47; changeEffect replaces it only when a
     * different code arrives.
     */
    private int currentTool;
    /**
     * Brush width last sent to GraffitiView, derived from the size slider as progress times two,
     * with progress 0 mapped to 1.
     */
    private int pathSize;
    /**
     * Brush-size level from 1 to 5, cycled by the size button and shown as drawable btn_level plus
     * the level. It is restored from preferences in onCreate with 3 as default and written back in
     * onDestroy.
     */
    private int blurSize = 3;
    /**
     * Effect style index from 0 to maxStyleCount; changeStyle wraps it at both ends.
     */
    private int styleIndex = 3;
    /**
     * Width in pixels read from preferences, default 200, that layoutButtons divides among the
     * toolbar buttons.
     */
    private float baseWidth;
    /**
     * While set, GraffitiView gets setTouchMove(true) and the move sub menu with zoom, recentre
     * and done buttons shows. Opening the adjust panel, effects, the offset panel or a point type
     * leaves this mode first.
     */
    private boolean moveMode = false;
    /**
     * While set, GraffitiView gets GraffitiView.ERASER as its point type and the size button shows
     * the level-0 drawable.
     */
    private boolean eraserMode = false;
    /**
     * Panel flags consulted by onClick and onKeyDown. An open adjust panel also blocks the eraser,
     * undo, redo, size and point-type taps.
     */
    public boolean adjustPanelOpen = false;
    public boolean pointMenuOpen = false;
    public boolean effectPanelOpen = false;

    /**
     * Id of the offset preset button now tinted. It starts at preset 0's button so
     * updateOffsetIndicator can untint it when another preset is chosen.
     */
    private int selectedButtonId = 0;
    /**
     * True while the offset panel replaces the current panel; back closes it through
     * setOffsetMenu(false).
     */
    private boolean offsetPanelOpen = false;
    /**
     * Read from preferences. When true the size button steps down 5, 4, 3, 2, 1 and wraps back to
     * 5 instead of counting up.
     */
    private boolean reverseBlurOrder = false;
    /**
     * Save-flow states. modeDefault is normal editing, modeProcessing waits for the user's save
     * choice, and modeAfterSave is set just before writing the file.
     */
    private final int modeDefault = 12;
    private final int modeAfterSave = 13;
    private final int modeProcessing = 14;
    /**
     * Starts in normal editing. onClick's save branch moves it to modeProcessing, or through
     * toSave to modeAfterSave; returnDefault and resetState put it back.
     */
    private int currentMode = modeDefault;
    /**
     * Highest style index, so six styles, 0 through 5, cycle.
     */
    private final int maxStyleCount = 5;

    // Result path
    private String bmpUrlStr;
    /**
     * Plain path URI of the last save target, set before the write is attempted.
     */
    private Uri outputFileUri;
    /**
     * Image URI restored from preferences in onCreate; null, or a value equal to the default
     * string, means there is no image to reload.
     */
    private Uri imageUri;
    /**
     * Set from the launching intent's From_ACropActivity_Cropped extra and cleared whenever the
     * picker opens.
     */
    public boolean fromCrop = false;

    private final boolean adsEnabled = true;
    private final boolean debugFlag = false;
    private boolean shouldShowHint = true;
    /**
     * True between onResume and onPause. saveToFile checks it so ASave is started only while this
     * activity is in the foreground; otherwise editing resumes.
     */
    private boolean isResumed = true;
    /**
     * Combined with saveCount in saveToFile to decide whether ASave gets the rating flag, and
     * re-read from preferences after ASave returns.
     */
    private boolean askForRating = true;
    /**
     * Read from preferences in onCreate and after ASave returns; this class never increments it.
     * With askForRating set, saves at counts 3, 7, 11 and so on open ASave with the rating flag.
     */
    private int saveCount;

    // Straight-line option
    private boolean straightLineFlag = false;
    /**
     * Selection buffered by the long-press dialog. It is copied into straightLineFlag and sent to
     * GraffitiView only when the dialog's positive button is pressed.
     */
    boolean straightLineChoice = false;

    /**
     * Starts true and is cleared by onLoadFailed. LoadImageTask reads it after building
     * GraffitiView to choose between showing the image and opening the picker.
     */
    boolean loadSuccess = true;
    /**
     * True from LoadImageTask.onPreExecute until onPostExecute. While set, onLoadFailed only
     * records the failure and leaves the reaction to the task.
     */
    boolean loading = false;

    /**
     * Dialog kinds for showConfirmDialog. CONFIRM_CANCEL_SAVE is the dialog shown when back is
     * pressed while a save choice is pending.
     */
    private static final int CONFIRM_EXIT_CONFIRMATION = 22;
    private static final int CONFIRM_DISCARD = 23;
    private static final int CONFIRM_CANCEL_SAVE = 24;

    /**
     * Both picker request codes are handled by the same branch of onActivityResult.
     * REQUEST_SAVE_SCREEN is the result of the ASave screen.
     */
    private static final int REQUEST_PICK_IMAGE = 111;
    private static final int REQUEST_GET_CONTENT = 112;
    private static final int REQUEST_SAVE_SCREEN = 222;
    /**
     * Extra keys read by ASave. The first carries bmpUrlStr and the second the rating flag.
     */
    private static final String SAVE_URL = "SEND_IMAGE_URI";
    private static final String SAVE_RATING = "SEND_AKE_RATING";

    /**
     * Builds the screen in a fixed order: window flag and content view, then intent and preference
     * values, then listeners and initial highlights, then layoutButtons, and the image load last.
     * The load must come last because LoadImageTask and loadImage add mGraffitiView to mLayout and
     * resize mLayout, and the picker branch relies on mGraffitiView still being null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen is requested before super.onCreate and setContentView, so the window is set
        // up without a status bar before any content exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(com.tushu.ads.sdk.R.layout.activity_cdtssplash);
        OtherUtil.setInnerContext(this);
        mAdBannerView = this.findViewById(TSResourceUtil.getId(this, "ad_banner_id"));
        // Starts null so that a failed parse below leaves no URI, which sends the end of onCreate
        // to the picker branch.
        imageUri = null;

        // Any exception reading the extra leaves fromCrop false.
        try {
            fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
        } catch (Exception e) {

        }

        // The stored image URI falls back to a default string resource, and the check before
        // loading treats that default as no image.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            imageUri = Uri.parse(preferences.getString(getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse),
                    getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead_Inverse)));
        } catch (Exception e) {

        }

        // All four reads share one try, so an exception, such as ClassCastException when a key
        // holds another type, skips the remaining reads and leaves their field defaults.
        try {
            blurSize = preferences.getInt(getString(com.facebook.R.style.RtlUnderlay_Widget_AppCompat_ActionButton), 3);
            saveCount = preferences.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
            askForRating = preferences.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);
            reverseBlurOrder = preferences.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false);
        } catch (Exception e) {

        }
        // Rating requests stay enabled only when the default locale equals Locale.JAPAN (ja_JP). In
        // any other locale the flag is switched off and persisted, so later starts read false and
        // skip this block.
        if (askForRating)
        {
            if (!Locale.getDefault().equals(Locale.JAPAN))
            {
                askForRating = false;
                try {
                    SharedPreferences.Editor editObj = preferences.edit();
                    editObj.putBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), askForRating);
                    editObj.apply();
                } catch (Exception e) {

                }
            }
        }

        // Container for the editor view, later sized to the image by setPreviewSize.
        mLayout = findViewById(com.tushu.ads.sdk.R.id.native_ad_social);
        // Each of these views sends taps to onClick. Several come in icon and label pairs that
        // onClick handles in the same branch, so a tap on either does the same thing.
        findViewById(com.facebook.R.id.line1).setOnClickListener(this);
        findViewById(com.facebook.R.id.list_item).setOnClickListener(this);
        findViewById(com.facebook.R.id.home).setOnClickListener(this);
        findViewById(com.facebook.R.id.end_padder).setOnClickListener(this);
        findViewById(com.facebook.R.id.listMode).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.cdts_splash_app_name).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.cdts_test_button).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_medaview).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_fl).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.cdts_star_star).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.star_title_re).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.start).setOnClickListener(this);
        findViewById(com.facebook.R.id.status_bar_latest_event_content).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.t_save_type01).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.t_save_type02).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.t_save_type_back).setOnClickListener(this);

        findViewById(com.facebook.R.id.expanded_menu).setOnClickListener(this);

        // Undo and redo icons start tinted, the look callers use for disabled, since nothing has
        // been drawn yet.
        findViewById(com.facebook.R.id.expand_activities_button).setOnClickListener(this);
        ((ImageView)findViewById(com.facebook.R.id.expand_activities_button)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.bright_foreground_inverse_material_light));
        findViewById(com.aiming.mdt.R.id.item_touch_helper_previous_elevation).setOnClickListener(this);
        ((ImageView)findViewById(com.aiming.mdt.R.id.item_touch_helper_previous_elevation)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.bright_foreground_inverse_material_light));
        findViewById(com.facebook.R.id.line3).setOnClickListener(this);

        // Shows the size button at the restored blurSize level.
        setButtonDrawable(com.facebook.R.id.expanded_menu, blurSize);

        findViewById(com.facebook.R.id.image).setOnClickListener(this);
        findViewById(com.facebook.R.id.info).setOnClickListener(this);
        findViewById(com.facebook.R.id.inline).setOnClickListener(this);
        findViewById(com.facebook.R.id.italic).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.invisible).setOnClickListener(this);

        // Effect
        findViewById(com.aiming.mdt.R.id.homeAsUp).setOnClickListener(this);
        findViewById(com.facebook.R.id.icon).setOnClickListener(this);
        findViewById(com.facebook.R.id.icon_group).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.ifRoom).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.icon_only).setOnClickListener(this);

        findViewById(com.facebook.R.id.large).setOnClickListener(this);
        findViewById(com.aiming.mdt.R.id.light).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.iv_game_close).setOnClickListener(this);

        findViewById(com.facebook.R.id.left).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_hon).setOnClickListener(this);

        findViewById(com.tushu.ads.sdk.R.id.clip_vertical).setOnClickListener(this);
        findViewById(com.facebook.R.id.progress_horizontal).setOnClickListener(this);
        findViewById(com.facebook.R.id.radio).setOnClickListener(this);
        findViewById(com.facebook.R.id.progress_bar).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.percent).setOnClickListener(this);
        findViewById(com.facebook.R.id.progress_circular).setOnClickListener(this);

        // Offset
        selectedButtonId = com.facebook.R.id.search_go_btn;
        // Preset 0's button is tinted as selected, matching the value just stored in
        // selectedButtonId.
        findViewById(com.facebook.R.id.search_go_btn).setOnClickListener(this);
        findViewById(com.facebook.R.id.search_mag_icon).setOnClickListener(this);
        findViewById(com.facebook.R.id.search_plate).setOnClickListener(this);
        ((ImageView)findViewById(selectedButtonId))
                .setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));


        // Initial point type 32 and effect tool 42, matching the defaults of getTextId and
        // getImageId's other cases.
        currentPointType = 32;
        currentTool = 42;

        // Each call clears the highlight of another valid type and highlights the initial one, so
        // type 32 and tool 42 start highlighted whatever the layout's colours, and the buttons of
        // type 33 and tool 43 start plain.
        changeButtonColor(33, currentPointType);
        changeButtonColor(43, currentTool);

        // The eraser button has both handlers: a tap toggles eraser mode, and a long press opens
        // the straight-line dialog.
        findViewById(com.facebook.R.id.com_facebook_tooltip_bubble_view_bottom_pointer).setOnLongClickListener(this);
        findViewById(com.facebook.R.id.com_facebook_tooltip_bubble_view_bottom_pointer).setOnClickListener(this);

        findViewById(com.aiming.mdt.R.id.collapseActionView).setOnClickListener(this);

        // Size slider; its progress is turned into pathSize by the listener below.
        seekSize = findViewById(com.tushu.ads.sdk.R.id.button_show_interstitial_ad); // size
        seekSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 becomes 1 so the brush never has zero width; any other value is
                // doubled, so 10 gives 20 and 25 gives 50.
                if (progress == 0) {
                    pathSize = 1;
                } else {
                    pathSize = progress * 2;
                }
                // The slider can move before an image has loaded, when GraffitiView is still null.
                if (mGraffitiView != null) {
                    mGraffitiView.setPathSize(pathSize);
                }
            }
        });


        ((SeekBar)findViewById(com.facebook.R.id.search_src_text)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last doubled value, kept so onStopTrackingTouch can send it again when the drag
            // ends; progress 7 sends 14.
            int offset = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int ofst, boolean fromUser) {
                offset = ofst*2;
                if (mGraffitiView != null) {
                    mGraffitiView.setOffset(ofst*2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mGraffitiView != null) {
                    mGraffitiView.setOffset(offset);
                }
            }
        });

        findViewById(com.tushu.ads.sdk.R.id.fill).setOnClickListener(this);
        findViewById(com.facebook.R.id.forever).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.fill_horizontal).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.fill_vertical).setOnClickListener(this);
        findViewById(com.tushu.ads.sdk.R.id.gone).setOnClickListener(this);
        findViewById(com.facebook.R.id.async).setOnClickListener(this);

        // Hold-to-compare button: ACTION_DOWN shows the unedited image and ACTION_UP restores the
        // edited one. Returning true consumes the down event, which is what makes this view
        // receive the matching up event.
        findViewById(com.aiming.mdt.R.id.always).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (mGraffitiView != null) {

                        mGraffitiView.setSeeOriginal(true);
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mGraffitiView != null) {
                            mGraffitiView.setSeeOriginal(false);
                        }
                    }
                }
                return true;
            }
        });

        ((SeekBar)findViewById(com.aiming.mdt.R.id.withText)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, adjValCheck shows the compare button only if some slider is off its
                // midpoint, and the other slider labels come back.
                adjValCheck();
                highlightSlider(false, com.tushu.ads.sdk.R.id.native_ad_title);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the other four slider labels are hidden so only this one stays
                // visible.
                highlightSlider(true, com.tushu.ads.sdk.R.id.native_ad_title);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mGraffitiView != null) {
                    // Brightness is centred on 50: progress 50 sends 0, progress 0 sends -50 and
                    // progress 80 sends 30.
                    mGraffitiView.setBrightness(progress - 50);
                }
            }
        });

        ((SeekBar)findViewById(com.tushu.ads.sdk.R.id.wrap)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjValCheck();
                highlightSlider(false, com.aiming.mdt.R.id.never);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightSlider(true, com.aiming.mdt.R.id.never);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mGraffitiView != null) {
                    // Contrast gets the raw progress, unlike brightness and hue, which are
                    // shifted.
                    mGraffitiView.setContrast(progress);
                }
            }
        });

        ((SeekBar)findViewById(com.tushu.ads.sdk.R.id.wv_game_webview)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjValCheck();
                highlightSlider(false, com.facebook.R.id.none);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightSlider(true, com.facebook.R.id.none);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mGraffitiView != null) {
                    // Saturation also gets the raw progress.
                    mGraffitiView.setSaturation(progress);
                }
            }
        });

        ((SeekBar)findViewById(com.fancy.photo.blur.editor.R.id.seekbar_warmth)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjValCheck();
                highlightSlider(false, com.facebook.R.id.normal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightSlider(true, com.facebook.R.id.normal);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mGraffitiView != null) {
                    // Warmth 0 is raised to 1, so GraffitiView never receives 0 from this slider.
                    if(progress == 0) progress = 1;
                    mGraffitiView.setWarmth(progress);
                }
            }
        });

        ((SeekBar)findViewById(com.facebook.R.id.wrap_content)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjValCheck();
                highlightSlider(false, com.facebook.R.id.never_display);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightSlider(true, com.facebook.R.id.never_display);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mGraffitiView != null) {
                    // Hue is centred on 180: progress 180 sends 0 and progress 0 sends -180.
                    mGraffitiView.setHue(progress-180);
                }
            }
        });

        // Init panels
        currentPanel = com.facebook.R.id.com_facebook_login_fragment_progress_bar;
        // currentPanel and currentSubMenu name the main panel and the default sub menu.
        // switchPanel and switchSubMenu animate out whatever these hold, so they must match what
        // the layout shows at start.
        currentSubMenu = com.tushu.ads.sdk.R.id.chains;

        // Sizes every button before any image view is added.
        layoutButtons();

        // A stored URI other than the default string is reloaded on a background task. Otherwise,
        // with no editor view yet, a message is shown and the system picker opens; its result
        // comes back through onActivityResult.
        if (imageUri != null && !imageUri.toString().equals(getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead_Inverse))) {

            loadImageBackground(imageUri);
        } else if (mGraffitiView == null) {
            System.gc();
            ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }


    /**
     * Marks the slider being dragged. With visibility true the other four labels go INVISIBLE,
     * keeping their space, and the dragged one loses its background. With false the others
     * reappear and the background colour returns. An id outside the five hides or shows all five.
     */
    public void highlightSlider(boolean visibility, int slideId) {
        int[] slideids = new int[]{com.tushu.ads.sdk.R.id.native_ad_title, com.aiming.mdt.R.id.never,
                com.facebook.R.id.none, com.facebook.R.id.normal, com.facebook.R.id.never_display};
        for (int i : slideids) {
            if (i != slideId) {
                if (visibility) {
                    findViewById(i).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(i).setVisibility(View.VISIBLE);
                }
            }
        }
        if (visibility) {
            findViewById(slideId).setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(slideId).setBackgroundColor(ContextCompat.getColor(this, com.facebook.R.color.background_floating_material_dark));
        }
    }


    /**
     * Reads baseWidth from preferences, default 200, and gives each group of views a share of it.
     * Groups of five icon and label pairs get baseWidth / 5, so 200 gives 40 px each. The main
     * toolbar and the offset row get baseWidth / 6, truncated, so 200 gives 33. An id listed twice
     * is simply set twice.
     */
    public void layoutButtons() {
        Resources res = getResources();
        baseWidth = PreferenceManager.getDefaultSharedPreferences(this).getInt(res.getString(com.facebook.R.style.TextAppearance_AppCompat_Display2), 200);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(com.facebook.R.id.progress_horizontal);
        ids.add(com.facebook.R.id.radio);
        ids.add(com.tushu.ads.sdk.R.id.percent);
        ids.add(com.facebook.R.id.progress_bar);
        ids.add(com.facebook.R.id.progress_circular);
        ids.add(com.facebook.R.id.screen);
        ids.add(com.facebook.R.id.scrollIndicatorDown);
        ids.add(com.facebook.R.id.right);
        ids.add(com.facebook.R.id.right_icon);
        ids.add(com.facebook.R.id.right_side);

        setViewWidths(ids, (int) (baseWidth / 5.0f));

        ids.clear();
        ids.add(com.facebook.R.id.image);
        ids.add(com.facebook.R.id.info);
        ids.add(com.facebook.R.id.inline);
        ids.add(com.facebook.R.id.italic);
        ids.add(com.tushu.ads.sdk.R.id.invisible);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_p_blur);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa2);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa_tra);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa_hon);

        setViewWidths(ids, (int) (baseWidth / 5.0f));
        ids.clear();
        ids.add(com.tushu.ads.sdk.R.id.iv_game_close);
        ids.add(com.aiming.mdt.R.id.light);
        ids.add(com.tushu.ads.sdk.R.id.clip_vertical);
        ids.add(com.facebook.R.id.left);
        ids.add(com.facebook.R.id.large);

        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_social);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_app_icon);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_sponsored);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_title);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_sponsored);

        setViewWidths(ids, (int) (baseWidth / 5.0f));

        ids.clear();
        ids.add(com.aiming.mdt.R.id.homeAsUp);
        ids.add(com.facebook.R.id.icon);
        ids.add(com.facebook.R.id.icon_group);
        ids.add(com.aiming.mdt.R.id.ifRoom);
        ids.add(com.aiming.mdt.R.id.icon_only);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_f_blur);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa2);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_tra);
        ids.add(com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_hon);

        setViewWidths(ids, (int) (baseWidth / 5.0f));

        ids.clear();
        ids.add(com.facebook.R.id.line1);
        ids.add(com.facebook.R.id.listMode);
        ids.add(com.facebook.R.id.home);

        ids.add(com.facebook.R.id.end_padder);
        ids.add(com.aiming.mdt.R.id.collapseActionView);

        ids.add(com.facebook.R.id.list_item);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_app_name);

        ids.add(com.tushu.ads.sdk.R.id.cdts_star_star);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_medaview);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_fl);
        ids.add(com.tushu.ads.sdk.R.id.cdts_star_close);

        ids.add(com.tushu.ads.sdk.R.id.cdts_test_button);

        // Main toolbar: six slots, 200 / 6 = 33.33, truncated to 33 px.
        setViewWidths(ids, (int) (baseWidth / 6.0f));

        ids.clear();
        ids.add(com.facebook.R.id.search_go_btn);
        ids.add(com.facebook.R.id.search_mag_icon);
        ids.add(com.facebook.R.id.search_plate);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_image);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_image);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_image);

        // Offset row: three preset buttons at baseWidth / 6, and the slider gets what remains.
        float offsetButtonWidth = baseWidth / 6.0f;
        setViewWidths(ids, (int) offsetButtonWidth);

        SeekBar offsetSeekBar = findViewById(com.facebook.R.id.search_src_text);
        ViewGroup.LayoutParams lp = offsetSeekBar.getLayoutParams();
        // The slider width uses the untruncated float, so 200 gives 200 - 3 × 33.33 = 100 px.
        lp.width = (int) (baseWidth - offsetButtonWidth * 3.0f);
        offsetSeekBar.setLayoutParams(lp);

        ids.clear();
        ids.add(com.facebook.R.id.expanded_menu);
        ids.add(com.facebook.R.id.expand_activities_button);
        ids.add(com.aiming.mdt.R.id.item_touch_helper_previous_elevation);
        ids.add(com.facebook.R.id.line3);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_image);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_icon);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_ad_root);
        ids.add(com.tushu.ads.sdk.R.id.cdts_splash_icon_fl);

        // Space already taken in the bottom row: one horizontal margin, one 48dp dimension and ten
        // 50dp dimensions, all converted to pixels by getDimension.
        float usedPx = res.getDimension(com.tushu.ads.sdk.R.dimen.cdts_activity_horizontal_margin)
                + res.getDimension(com.tushu.ads.sdk.R.dimen.cdts_h48dp)
                + res.getDimension(com.tushu.ads.sdk.R.dimen.cdts_h50dp) * 10.0f;

        float galleryRemainPx = baseWidth - usedPx;

        // What remains is split evenly among these views; with baseWidth 1080 and 900 px used,
        // each gets 45.
        setViewWidths(ids, (int) (galleryRemainPx / 4.0f));

    }

    /**
     * Sets the same width on each view. Every id must exist in the current layout, because a null
     * from findViewById would throw on getLayoutParams.
     */
    private void setViewWidths(ArrayList<Integer> ids, int width) {
        for (Integer id : ids) {
            ViewGroup.LayoutParams lp = findViewById(id).getLayoutParams();
            lp.width = width;
            findViewById(id).setLayoutParams(lp);
        }
    }

    /**
     * resetIcon true clears the tint, and false applies the highlight colour. For undo and redo
     * callers use the tinted state as disabled.
     */
    private void setIconTintState(int iconId, boolean resetIcon) {
        if (resetIcon) {
            ((ImageView)findViewById(iconId)).clearColorFilter();
        } else {
            ((ImageView)findViewById(iconId)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.bright_foreground_inverse_material_light));
        }
    }

    /**
     * true tints only the undo icon; false clears the undo tint and tints redo.
     */
    public void setUndoDisabled(boolean undoDisabled) {
        if (undoDisabled) {
            setIconTintState(com.facebook.R.id.expand_activities_button, false);
        } else {
            setIconTintState(com.facebook.R.id.expand_activities_button, true);
            setIconTintState(com.aiming.mdt.R.id.item_touch_helper_previous_elevation, false);
        }
    }

    /**
     * Closes the point-type menu only when it is open, returning to the default sub menu.
     */
    public void closePointMenu() {
        if(pointMenuOpen){
            switchSubMenu(com.tushu.ads.sdk.R.id.chains);
            pointMenuOpen = false;
        }
    }

    /**
     * Only opening tells GraffitiView, through setOffsetMenuTime(true); closing just swaps the
     * panels back.
     */
    public void setOffsetMenu(boolean visible) {
        offsetPanelOpen = visible;
        if (visible) {
            if (mGraffitiView != null) {
                mGraffitiView.setOffsetMenuTime(true);
            }
            animateVisibility(com.facebook.R.id.com_facebook_smart_instructions_or, View.VISIBLE);
            animateVisibility(currentPanel, View.GONE);

        } else {
            animateVisibility(com.facebook.R.id.com_facebook_smart_instructions_or, View.GONE);
            animateVisibility(currentPanel, View.VISIBLE);
        }
    }

    /**
     * Writes mBitmap as a quality-100 JPEG to a new timestamped path and has the media scanner
     * index it. It then builds a shareable URI and either opens ASave or returns to editing.
     * fileNotFound marks a FileNotFoundException, and saved marks a completed write.
     */
    private void saveToFile() {
        ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();
        // The whole JPEG is encoded in memory first, so the file is opened only after compression
        // has succeeded.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegByteArrayOutputStream);

        boolean fileNotFound = false;
        boolean saved = false;

        String url = buildSavePath();
        // outputFileUri is set before the write, so it holds the attempted path even when the
        // write fails.
        setBitmapUri(Uri.parse(url));

        try {
            FileOutputStream jpegFileOutputStream = new FileOutputStream(url);
            try {
                jpegFileOutputStream.write(jpegByteArrayOutputStream.toByteArray());
            } finally {
                // Closing in finally releases the file even if write throws; that exception then
                // reaches the catches below.
                jpegFileOutputStream.close();
            }

            // Reached only after a complete write; the media scanner then adds the file to the
            // gallery.
            scanSavedFile(url);
            fileNotFound = false;
            saved = true;

        } catch (FileNotFoundException e) {
            // FileOutputStream throws this when the path cannot be created or opened, and it gets
            // its own message below.
            fileNotFound = true;

        } catch (Exception e) {
            e.printStackTrace();
            fileNotFound = false;
            saved = false;
        }

        // Save url str
        if (Build.VERSION.SDK_INT >= 24) {
            File file = new File(url);
            Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
            bmpUrlStr = uri.toString();
        } else {
            bmpUrlStr = "file://" + Uri.parse(url);
        }

        if (saved) {
            if (isResumed) {
                // saveCount 3, 7, 11 and so on, with askForRating set, open ASave with the rating
                // flag. Every other count opens it without.
                if (askForRating && saveCount != 0 && saveCount % 4 == 3) {
                    gotoSave(true);
                    ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                } else {
                    gotoSave(false);
                    ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                }
            } else {
                // Not in the foreground: no activity is started and editing resumes.
                returnDefault();
            }
        } else {
            // A FileNotFoundException and any other failure show different messages; both then
            // return to editing.
            if (fileNotFound) {
                ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Platform_V21_AppCompat_Light));
            } else {
                ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Platform_V21_AppCompat));
            }
            returnDefault();
        }
    }

    /**
     * Selects offset preset offsetType. It applies the preset, moves a zero slider to its
     * midpoint, and moves the highlight to the matching image.
     */
    private void updateOffsetIndicator(int offsetType) {
        if (mGraffitiView != null) {
            mGraffitiView.setOffsetType(offsetType);
        }

        SeekBar seekbar = findViewById(com.facebook.R.id.search_src_text);
        if (seekbar.getProgress() == 0) {
            seekbar.setProgress(seekbar.getMax() / 2);
        }

        // Preset numbers are padded to two digits: 2 gives offset_img_02 and 12 gives
        // offset_img_12.
        String offsetImageName = "offset_img_";
        if(offsetType < 10) {
            offsetImageName += "0"+offsetType;
        } else {
            offsetImageName += offsetType;
        }
        // Looked up by name in this package; getIdentifier returns 0 when no such id exists.
        int id = getResources().getIdentifier(offsetImageName, "id", getPackageName());
        // Choosing the preset already selected changes nothing. Otherwise the old button goes back
        // to white and the new one gets the highlight.
        if (selectedButtonId != id) {
            ((ImageView)findViewById(selectedButtonId)).setColorFilter(ContextCompat.getColor(this, com.fancy.photo.blur.editor.R.color.white));
            ((ImageView)findViewById(id))
                    .setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));
            selectedButtonId = id;
        }
    }

    /**
     * Loads drawable "btn_level" plus level, for example btn_level3. Level 0 is used for eraser
     * mode. A missing name makes getIdentifier return 0, and getDrawable then throws
     * Resources.NotFoundException.
     */
    private void setButtonDrawable(int imageId, int level) {
        int id = getResources().getIdentifier("btn_level" + level, "drawable", getPackageName());
        ((ImageView)findViewById(imageId)).setImageDrawable(getResources().getDrawable(id));
    }

    /**
     * Shows the chosen line mode with the same two strings the long-press dialog offers: option 1
     * for straight lines, option 0 otherwise.
     */
    private void updateStraightLineLabel(boolean straightLine) {
        if (straightLine) {
            ((TextView)findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_open)).setText(getString(com.facebook.R.style.Base_Widget_AppCompat_RatingBar));
        } else {
            ((TextView)findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_open)).setText(getString(com.facebook.R.style.Base_Widget_AppCompat_ProgressBar));
        }
    }

    // Un-highlights the buttons of the previous type and highlights those of the new one
    private void changeButtonColor(int oldType, int newType) {
        // Old colours are cleared before new ones are set, so when both types map to the same
        // views the highlight wins.
        int oldTextId = getTextId(oldType);
        int newTextId = getTextId(newType);
        ((TextView)findViewById(oldTextId)).setTextColor(ContextCompat.getColor(this, com.fancy.photo.blur.editor.R.color.txtcolor));
        ((TextView)findViewById(newTextId)).setTextColor(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));
        int oldImageId = getImageId(oldType);
        int newImageId = getImageId(newType);
        ((ImageView)findViewById(oldImageId)).clearColorFilter();
        ((ImageView)findViewById(newImageId))
                .setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));
    }

    /**
     * Point types 32 to 37 map to the point labels and tool codes 42 to 47 to the effect labels.
     * 35 and 45 have no case, and any unmapped code falls back to type 33's label.
     */
    private int getTextId(int type) {
        int id;
        switch (type) {
            case 32:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_p_blur;
                break;
            case 33:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa;
                break;
            case 34:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa_tra;
                break;
            case 36:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa2;
                break;
            case 37:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa_hon;
                break;
            case 42:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_f_blur;
                break;
            case 43:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa;
                break;
            case 44:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_tra;
                break;
            case 46:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa2;
                break;
            case 47:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_hon;
                break;
            default:
                id = com.fancy.photo.blur.editor.R.id.txt_effect_p_mosa;
                break;
        }

        return id;
    }

    /**
     * Same codes as getTextId but for the icon views; unmapped codes fall back to type 33's icon.
     */
    private int getImageId(int type) {
        int id;
        switch (type) {
            case 32:
                id = com.facebook.R.id.image;
                break;
            case 33:
                id = com.facebook.R.id.info;
                break;
            case 34:
                id = com.facebook.R.id.italic;
                break;
            case 36:
                id = com.facebook.R.id.inline;
                break;
            case 37:
                id = com.tushu.ads.sdk.R.id.invisible;
                break;
            case 42:
                id = com.aiming.mdt.R.id.homeAsUp;
                break;
            case 43:
                id = com.facebook.R.id.icon;
                break;
            case 44:
                id = com.aiming.mdt.R.id.ifRoom;
                break;
            case 46:
                id = com.facebook.R.id.icon_group;
                break;
            case 47:
                id = com.aiming.mdt.R.id.icon_only;
                break;
            default:
                id = com.facebook.R.id.info;
                break;
        }

        return id;
    }

    /**
     * Re-tapping the active tool does nothing. Otherwise the highlight moves, the preview effect
     * is cleared and rebuilt with the current style. mGraffitiView must be non-null, and every
     * caller in onClick checks it.
     */
    private void changeEffect(int toolType) {
        if (currentTool != toolType) {
            changeButtonColor(currentTool, toolType);
            currentTool = toolType;
            mGraffitiView.clearEffect();
            mGraffitiView.applyEffect(styleIndex, currentTool);
        }
    }

    /**
     * Static entry point so InterstitialAdListener can open the save screen through the private
     * gotoSave.
     */
    static void openSaveScreen(AEdit edit, boolean askRating) {
        edit.gotoSave(askRating);
    }

    /**
     * Sends the saved image URI and rating flag to ASave. Its result comes back under
     * REQUEST_SAVE_SCREEN.
     */
    private void gotoSave(boolean askRating) {
        Intent it = new Intent(this, ASave.class);
        it.putExtra(SAVE_URL, bmpUrlStr);
        it.putExtra(SAVE_RATING, askRating);
        startActivityForResult(it, REQUEST_SAVE_SCREEN);
        // Custom enter and exit animations replace the default transition.
        overridePendingTransition(com.tushu.ads.sdk.R.anim.abc_tooltip_enter, com.tushu.ads.sdk.R.anim.abc_tooltip_exit);
    }

    /**
     * Leaves any save state for normal editing: GraffitiView's save flag is cleared and its guide
     * shown again.
     */
    private void returnDefault() {
        currentMode = modeDefault;
        if (mGraffitiView != null) {
            mGraffitiView.setSaveTime(false);
            mGraffitiView.setFlagGuide(true);
        }
    }

    /**
     * Commits to saving: hides the save-choice panel, re-enables the size slider, hides the guide,
     * enters modeAfterSave and runs saveImage on the UI thread straight away.
     */
    private void toSave() {
        findViewById(com.facebook.R.id.com_facebook_button_xout).setVisibility(View.GONE);
        seekSize.setEnabled(true);
        if (mGraffitiView != null) {
            mGraffitiView.setFlagGuide(false);
        }
        currentMode = modeAfterSave;
        saveImage();
    }

    /**
     * Positive answer of the cancel-save dialog: back to modeDefault with the save panel hidden
     * and the slider enabled. It needs mGraffitiView, which exists whenever modeProcessing was
     * entered.
     */
    private void resetState() {
        currentMode = modeDefault;
        findViewById(com.facebook.R.id.com_facebook_button_xout).setVisibility(View.GONE);
        seekSize.setEnabled(true);
        mGraffitiView.setSaveTime(false);
    }

    /**
     * Discards the effect preview in GraffitiView and brings back the main panel.
     */
    private void cancelOnBack() {
        effectPanelOpen = false;
        mGraffitiView.cancelEffect();
        showMainPanel();
    }

    /**
     * Main panel with the sub menu that matches move mode, and the guide shown; needs
     * mGraffitiView.
     */
    private void showMainPanel() {
        switchPanel(com.facebook.R.id.com_facebook_login_fragment_progress_bar);
        if (!moveMode) {
            switchSubMenu(com.tushu.ads.sdk.R.id.chains);
        } else {
            switchSubMenu(com.tushu.ads.sdk.R.id.clip_horizontal);
        }
        mGraffitiView.setFlagGuide(true);
    }

    /**
     * Steps the style with wrap-around: forward from 5 gives 0, backward from 0 gives 5, forward
     * from 3 gives 4. The effect is re-applied, and the style button shows drawable btn_level plus
     * the index, so btn_level0 to btn_level5 must exist.
     */
    private void changeStyle(boolean plus) {
        if (plus) {
            if (styleIndex == maxStyleCount) {
                styleIndex = 0;
            } else {
                styleIndex += 1;
            }
        } else {
            if (styleIndex == 0) {
                styleIndex = maxStyleCount;
            } else {
                styleIndex -= 1;
            }
        }

        mGraffitiView.applyEffect(styleIndex, currentTool);
        setButtonDrawable(com.tushu.ads.sdk.R.id.clip_vertical, styleIndex);
    }

    /**
     * Only buffers the dialog choice; the positive button applies it.
     */
    private void setStraightLine(boolean straightLineFlag) {
        straightLineChoice = straightLineFlag;
    }

    /**
     * Recursively strips an ImageView's drawable and description, every view's background, and
     * each view's click, long-click and key listeners, visiting children before clearing the
     * parent's listeners. onDestroy runs it on the root content view.
     */
    public static final void cleanupView(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View child = viewGroup.getChildAt(index);
                cleanupView(child);
            }
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    // Leaves move mode and restores its UI
    private void exitMoveMode() {
        moveMode = false;
        mGraffitiView.setTouchMove(moveMode);
        updateMoveModeUi(moveMode);
    }

    @Override
    public void onClick(View v) {
        // The order of branches matters. Save states swallow every click except the save buttons.
        // An open point-type menu is closed by any click that is not a point-type button, and that
        // click does nothing else.
        int id = v.getId();
        // pointTypeButton is true for the five point-type buttons. Only these still reach
        // changePointType while the point-type menu is open.
        boolean pointTypeButton = id == com.facebook.R.id.image;
        if (id == com.facebook.R.id.info) {
            pointTypeButton = true;
        } else {
            if (id == com.facebook.R.id.inline) {
                pointTypeButton = true;
            } else {
                if (id == com.facebook.R.id.italic) {
                    pointTypeButton = true;
                } else {
                    if (id == com.tushu.ads.sdk.R.id.invisible) {
                        pointTypeButton = true;
                    }
                }
            }
        }

        // In these states only the save-option buttons act.
        if ((currentMode == modeProcessing
                || currentMode == modeAfterSave)) {
            // type01, type01_d and star_title_re save as is; type02, type02_d and start, and
            // likewise type_back and status_bar_latest_event_content, call applySaveOption before
            // saving.
            if (id == com.fancy.photo.blur.editor.R.id.t_save_type01
                    || id == com.fancy.photo.blur.editor.R.id.t_save_type01_d
                    || id == com.tushu.ads.sdk.R.id.star_title_re) {
                toSave();
            } else {
                if (id == com.fancy.photo.blur.editor.R.id.t_save_type02
                        || id == com.fancy.photo.blur.editor.R.id.t_save_type02_d
                        || id == com.tushu.ads.sdk.R.id.start) {
                    mGraffitiView.applySaveOption();
                    toSave();
                } else {
                    if (id == com.fancy.photo.blur.editor.R.id.t_save_type_back
                            || id == com.facebook.R.id.status_bar_latest_event_content) {
                        mGraffitiView.applySaveOption();
                        toSave();
                    }
                }
            }
        } else if (!pointTypeButton && pointMenuOpen) {
            // Closing the point-type menu restores the main panel and the guide.
            switchPanel(com.facebook.R.id.com_facebook_login_fragment_progress_bar);
            switchSubMenu(com.tushu.ads.sdk.R.id.chains);
            if (mGraffitiView != null) {
                mGraffitiView.setFlagGuide(true);
            }
            pointMenuOpen = false;
        } else if (id == com.facebook.R.id.async) {
            // Explicit close button of the adjust panel.
            closeAdjustPanel();
        } else if (id == com.facebook.R.id.end_padder || id == com.tushu.ads.sdk.R.id.cdts_splash_ad_fl) {
            // Adjust toggle: leaves move mode first, flips the flag, tints the button while the
            // panel is open and animates the panel.
            if (mGraffitiView != null) {
                if (moveMode) {
                    exitMoveMode();
                }
                adjustPanelOpen = !adjustPanelOpen;
                setIconTintState(com.facebook.R.id.end_padder, !adjustPanelOpen);
                setAdjustMode(adjustPanelOpen);
            }
        } else if (id == com.facebook.R.id.home || id == com.tushu.ads.sdk.R.id.cdts_splash_ad_medaview) { // back
            // Back-to-start button: closes the adjust panel, then asks before resetting every
            // edit.
            if (mGraffitiView != null) {
                closeAdjustPanel();
                confirmDiscard();
            }
        } else if (id == com.facebook.R.id.line1 || id == com.tushu.ads.sdk.R.id.cdts_splash_app_name) {
            // Effect button: leaves move mode and the adjust panel, swaps to the effect panel and
            // hides the guide. GraffitiView begins an effect with startEffect and immediately
            // previews the current style and tool; large commits it, and iv_game_close or back
            // cancels it.
            if (mGraffitiView != null) {
                if (moveMode) {
                    exitMoveMode();
                }
                closeAdjustPanel();

                effectPanelOpen = true;
                switchPanel(com.facebook.R.id.com_facebook_fragment_container);
                switchSubMenu(com.tushu.ads.sdk.R.id.center_vertical);
                mGraffitiView.setFlagGuide(false);

                mGraffitiView.startEffect();
                mGraffitiView.applyEffect(styleIndex, currentTool);
            }
        } else if (id == com.aiming.mdt.R.id.collapseActionView || id == com.tushu.ads.sdk.R.id.cdts_star_close) { // hand
            if (mGraffitiView != null) {
                closeAdjustPanel();

                moveMode = !moveMode;
                mGraffitiView.setTouchMove(moveMode);
                updateMoveModeUi(moveMode);
            }
        } else if (id == com.facebook.R.id.listMode || id == com.tushu.ads.sdk.R.id.cdts_star_star) { // offset
            // The offset button works without an image as well; setOffsetMenu checks mGraffitiView
            // itself.
            if (moveMode) {
                exitMoveMode();
            }
            closeAdjustPanel();

            setOffsetMenu(true);
        } else if (id == com.facebook.R.id.list_item || id == com.tushu.ads.sdk.R.id.cdts_test_button) {
            if (mGraffitiView != null) {

                // GraffitiView is put in save state before needsSaveChoice is asked. If a choice
                // is needed, the save panel shows and the size slider locks in modeProcessing
                // until a save button or the back dialog ends it.
                mGraffitiView.setSaveTime(true);
                closeAdjustPanel();

                if (mGraffitiView.needsSaveChoice()) {
                    currentMode = modeProcessing;
                    findViewById(com.facebook.R.id.com_facebook_button_xout).setVisibility(View.VISIBLE);
                    seekSize.setEnabled(false);
                } else {
                    toSave();
                }
            }
        } else if (id == com.tushu.ads.sdk.R.id.clip_vertical) { // style change
            if (mGraffitiView != null) {
                changeStyle(true);
            }
        } else if (id == com.facebook.R.id.com_facebook_tooltip_bubble_view_bottom_pointer) {
            if (mGraffitiView != null) {
                // Ignored while the adjust panel is open. In move mode the first tap only leaves
                // move mode and returns, so a second tap is needed to toggle the eraser.
                if (!adjustPanelOpen) {
                    if (moveMode) {
                        exitMoveMode();
                        return;
                    }

                    eraserMode = !eraserMode;

                    // Eraser mode passes type 39. Otherwise the current point type is restored.
                    mGraffitiView.setEraser(eraserMode, eraserMode ? GraffitiView.ERASER
                            : currentPointType);

                    updateEraserIcon(eraserMode);
                    if (eraserMode) {
                        // The level-0 drawable marks eraser mode on the size button; leaving it
                        // restores the blurSize level.
                        setButtonDrawable(com.facebook.R.id.expanded_menu, 0);
                    } else {
                        setButtonDrawable(com.facebook.R.id.expanded_menu, blurSize);
                    }
                }
            }
        } else if (id == com.facebook.R.id.expand_activities_button) {
            if (mGraffitiView != null) {
                if (!adjustPanelOpen) {
                    // Undo is queued only while something remains to undo: with history size 3,
                    // undone counts 0 to 2 allow it and 3 does not. Argument 0 selects undo in
                    // UndoRedoTask.
                    if (mGraffitiView.getUndoneCount() < mGraffitiView.getHistorySize()) {
                        new UndoRedoTask(this).execute(0);
                    }
                }
            }
        } else if (id == com.facebook.R.id.expanded_menu) {
            if (mGraffitiView != null) {
                if (!adjustPanelOpen) {
                    // The editor only keeps working when the package name matches
                    if (!getPackageName().substring(6, 15).equals("ncy.photo")) {
                        mGraffitiView = null;
                    } else if (!eraserMode && !moveMode) {
                        // In reverse order 1 wraps to 5; otherwise 5 wraps to 1, so taps from 3 go
                        // 4, 5, 1.
                        if (reverseBlurOrder) {
                            blurSize = blurSize - 1;
                            if (blurSize < 1) {
                                blurSize = 5;
                            }
                        } else {
                            blurSize++;
                            if (blurSize > 5) {
                                blurSize = 1;
                            }
                        }
                        mGraffitiView.setBlurSize(blurSize);
                        setButtonDrawable(com.facebook.R.id.expanded_menu, blurSize);
                    } else {
                        // In eraser or move mode, the tap leaves those modes instead of changing
                        // the size.
                        if (moveMode) {
                            exitMoveMode();
                        }
                        eraserMode = false;
                        mGraffitiView.setEraser(eraserMode, eraserMode ? GraffitiView.ERASER
                                : currentPointType);
                        updateEraserIcon(eraserMode);
                        if (eraserMode) {
                            setButtonDrawable(com.facebook.R.id.expanded_menu, 0);
                        } else {
                            setButtonDrawable(com.facebook.R.id.expanded_menu, blurSize);
                        }
                    }
                }
            }
        } else if (id == com.tushu.ads.sdk.R.id.fill) {
            // Each reset button returns one slider to its midpoint: fill for brightness,
            // fill_horizontal for contrast, fill_vertical for hue, forever for saturation and gone
            // for warmth.
            resetSeekBar(com.aiming.mdt.R.id.withText);
        } else if (id == com.tushu.ads.sdk.R.id.fill_horizontal) {
            resetSeekBar(com.tushu.ads.sdk.R.id.wrap);
        } else if (id == com.tushu.ads.sdk.R.id.fill_vertical) {
            resetSeekBar(com.facebook.R.id.wrap_content);
        } else if (id == com.facebook.R.id.forever) {
            resetSeekBar(com.tushu.ads.sdk.R.id.wv_game_webview);
        } else if (id == com.tushu.ads.sdk.R.id.gone) {
            resetSeekBar(com.fancy.photo.blur.editor.R.id.seekbar_warmth);
        } else if (id == com.aiming.mdt.R.id.homeAsUp || id == com.fancy.photo.blur.editor.R.id.txt_effect_f_blur) {
            if (mGraffitiView != null) {
                // Effect tool buttons and their labels map to codes 42, 43, 46, 47 and 44.
                changeEffect(42);
            }
        } else if (id == com.facebook.R.id.icon || id == com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa) {
            if (mGraffitiView != null) {
                changeEffect(43);
            }
        } else if (id == com.facebook.R.id.icon_group || id == com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa2) {
            if (mGraffitiView != null) {
                changeEffect(46);
            }
        } else if (id == com.aiming.mdt.R.id.icon_only || id == com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_hon) {
            if (mGraffitiView != null) {
                changeEffect(47);
            }
        } else if (id == com.aiming.mdt.R.id.ifRoom || id == com.fancy.photo.blur.editor.R.id.txt_effect_f_mosa_tra) {
            if (mGraffitiView != null) {
                changeEffect(44);
            }
        } else if (id == com.facebook.R.id.image) {
            if (mGraffitiView != null) {
                // Point type buttons map to 32, 33, 36, 37 and 34; these are the only taps that
                // get here while the point menu is open.
                changePointType(32);
            }
        } else if (id == com.facebook.R.id.info) {
            if (mGraffitiView != null) {
                changePointType(33);
            }
        } else if (id == com.facebook.R.id.inline) {
            if (mGraffitiView != null) {
                changePointType(36);
            }
        } else if (id == com.tushu.ads.sdk.R.id.invisible) {
            if (mGraffitiView != null) {
                changePointType(37);
            }
        } else if (id == com.facebook.R.id.italic) {
            if (mGraffitiView != null) {
                changePointType(34);
            }
        } else if (id == com.aiming.mdt.R.id.item_touch_helper_previous_elevation) {
            if (mGraffitiView != null) {
                if (!adjustPanelOpen) {
                    // Redo needs at least one undone step; argument 1 selects redo.
                    if (mGraffitiView.getUndoneCount() > 0) {
                        new UndoRedoTask(this).execute(1);
                    }
                }
            }
        } else if (id == com.tushu.ads.sdk.R.id.iv_game_close) {
            if (mGraffitiView != null) {
                // Cancel button of the effect panel, doing the same as back during an effect.
                cancelOnBack();
            }
        } else if (id == com.facebook.R.id.large) {
            if (mGraffitiView != null) {
                effectPanelOpen = false;
                showMainPanel();
                // Commits the previewed effect with the current tool and style, after which undo
                // shows as available and redo as not.
                mGraffitiView.commitEffect(currentTool, styleIndex);
                setIconTintState(com.facebook.R.id.expand_activities_button, true);
                setIconTintState(com.aiming.mdt.R.id.item_touch_helper_previous_elevation, false);
            }
        } else if (id == com.facebook.R.id.left) { // front style change
            if (mGraffitiView != null) {
                changeStyle(false);
            }
        } else if (id == com.aiming.mdt.R.id.light) { // back style change
            if (mGraffitiView != null) {
                changeStyle(true);
            }
        } else if (id == com.facebook.R.id.line3) { // point types
            if (mGraffitiView != null) {
                if (!adjustPanelOpen) {
                    // Opens the point-type menu; the next tap on anything other than a point type
                    // closes it in the earlier branch.
                    pointMenuOpen = true;
                    switchSubMenu(com.facebook.R.id.chronometer);
                }
            }
        } else if (id == com.tushu.ads.sdk.R.id.percent) {
            if (mGraffitiView != null) {
                // Move sub menu buttons: reset the zoom, recentre the image, or leave move mode.
                mGraffitiView.resetZoom();
            }
        } else if (id == com.facebook.R.id.progress_bar) {
            if (mGraffitiView != null) {
                mGraffitiView.recentre();
            }
        } else if (id == com.facebook.R.id.progress_circular) {
            if (mGraffitiView != null) {
                exitMoveMode();
            }
        } else if (id == com.facebook.R.id.progress_horizontal) { // size up
            if (mGraffitiView != null) {
                // Zooms by 1.2 or 0.8 per tap; the two do not cancel out, since 1.2 × 0.8 = 0.96.
                mGraffitiView.setMoveZoom(1.2f);
            }
        } else if (id == com.facebook.R.id.radio) { // size down
            if (mGraffitiView != null) {
                mGraffitiView.setMoveZoom(0.8f);
            }
        } else if (id == com.facebook.R.id.search_go_btn) {
            // Offset presets 0, 1 and 2.
            updateOffsetIndicator(0);
        } else if (id == com.facebook.R.id.search_mag_icon) {
            updateOffsetIndicator(1);
        } else if (id == com.facebook.R.id.search_plate) {
            updateOffsetIndicator(2);
        }
    }

    /**
     * Picks a point type. It closes the point-type menu, updates the highlight and label, and
     * leaves move mode or eraser mode so the new type takes effect. Picking the current type only
     * does the closing and mode changes.
     */
    private void changePointType(int pointType) {
        // The menu flag clears even when the type is unchanged.
        pointMenuOpen = false;
        if (currentPointType != pointType) {
            mGraffitiView.setPointType(pointType);
            changeButtonColor(currentPointType, pointType);
            currentPointType = pointType;

        }


        switchSubMenu(com.tushu.ads.sdk.R.id.chains);

        // The label defaults to type 32's text, and types without a case keep it.
        String text = getString(com.facebook.R.style.Base_V7_Theme_AppCompat_Dialog);
        switch (pointType) {
            case 32:
                text = getString(com.facebook.R.style.Base_V7_Theme_AppCompat_Dialog);
                break;
            case 33:
                text = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_Solid);
                break;
            case 34:
                text = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabView);
                break;
            case 36:
                text = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabBar);
                break;
            case 37:
                text = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabText);
                break;
            default:
                break;
        }
        ((TextView)findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_image)).setText(text);

        // When move mode is on, only it is left, and eraser mode stays as it was.
        if (moveMode) {
            exitMoveMode();
        } else if (eraserMode) {
            eraserMode = !eraserMode;
            mGraffitiView.setEraser(eraserMode, eraserMode ? GraffitiView.ERASER : currentPointType);
            updateEraserIcon(eraserMode);
            setButtonDrawable(com.facebook.R.id.expanded_menu, blurSize);
        }
    }

    /**
     * Picker results load the chosen image, and ASave's result either ends editing or returns to
     * it; other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
            case REQUEST_GET_CONTENT:
                // Some pickers return no data URI. The fallback reads "pictureUri" from this
                // activity's private preferences, with an empty string, that is no image, as
                // default.
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedImage;
                    if (data.getData() != null) {
                        selectedImage = data.getData();
                    } else {
                        selectedImage = Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""));
                    }

                    if (selectedImage == null || Uri.EMPTY.equals(selectedImage)) {
                        showLoadFailedDialog();
                    } else {
                        loadImage(selectedImage);
                    }
                } else if (resultCode == RESULT_CANCELED && mGraffitiView == null) {
                    gotoTop();
                }
                break;
            case REQUEST_SAVE_SCREEN:
                // RESULT_OK from ASave leaves for the top screen and finishes this activity. Any
                // other result resumes editing after re-reading saveCount and askForRating, so
                // values stored while ASave was shown apply to the next save.
                if (resultCode == RESULT_OK) {
                    gotoTop();
                } else {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    try {
                        saveCount = preferences.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
                        askForRating = preferences.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);

                    } catch (Exception e) {

                    }
                    returnDefault();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null URI is ignored. The catch covers only starting the task and falls back to a message
     * and the picker.
     */
    private void loadImageBackground(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            new LoadImageTask(this).execute(uri);
        } catch (Exception ex) {
            ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }

    /**
     * Static, holding the activity through a WeakReference so a pending load does not keep it
     * alive. Each phase fetches it again and does nothing once it is gone or finishing.
     */
    public static class LoadImageTask extends AsyncTask<Uri, Integer, Long> {
        private WeakReference<AEdit> parentRef;
        ProgressDialog dialog;

        LoadImageTask(AEdit a) {
            parentRef = new WeakReference<AEdit>(a);
        }

        @Override
        @SuppressLint("InlinedApi")
        protected void onPreExecute() {
            AEdit parent = parentRef.get();
            if (parent != null && !parent.isFinishing()) {

                try {

                    // A non-cancellable spinner blocks input during the load. A failure to show it
                    // is ignored, and loading is still set.
                    dialog = new ProgressDialog(parent, AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setCancelable(false);
                    dialog.setMessage(parent.getString(com.facebook.R.style.Base_Widget_AppCompat_RatingBar_Indicator));
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                parent.loading = true;
            }
        }

        @Override
        protected Long doInBackground(Uri... uri) {

            AEdit parent = parentRef.get();
            if (parent != null && !parent.isFinishing()) {
                // GraffitiView is constructed here on the worker thread and stored straight into
                // the activity's field; onPostExecute, on the UI thread, adds it to the layout.
                parent.mGraffitiView = new GraffitiView(parent, uri[0]);
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            AEdit parent = parentRef.get();
            if (parent != null && !parent.isFinishing()) {

                // loadSuccess false means onLoadFailed ran during the load, so the view is
                // released and the picker opens. Otherwise the view gets the blur size and joins
                // mLayout, and mLayout is resized to the view's size.
                if (!parent.loadSuccess) {
                    parent.clearImageAndPick();
                } else {
                    if (parent.mGraffitiView != null) {

                        parent.mGraffitiView.setBlurSize(parent.blurSize);
                        parent.mLayout.addView(parent.mGraffitiView);
                        float viewW = parent.mGraffitiView.getViewW();
                        float viewH = parent.mGraffitiView.getViewH();
                        parent.setPreviewSize((int)viewW, (int)viewH);
                        parent.mGraffitiView.invalidate();
                    }
                }

                // The dialog is dismissed only if it is showing, and loading is cleared last so
                // that onLoadFailed reacts directly again.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                parent.loading = false;
            }
        }
    }


    /**
     * Opens ATop with CALL_TOP set and finishes, so back from there does not return here.
     */
    private void gotoTop() {
        Intent in = new Intent(this, ATop.class);
        in.putExtra("CALL_TOP", true);
        startActivity(in);
        finish();
    }

    /**
     * Registers one JPEG file with the media scanner, without a completion callback.
     */
    public void scanSavedFile(String url) {
        MediaScannerConnection.scanFile(this, new String[]{url},
                new String[]{"image/jpeg"}, null);
    }

    public void setPreviewSize(int width, int height) {

        ViewGroup.LayoutParams param = mLayout.getLayoutParams();
        param.width = width;
        param.height = height;
        mLayout.setLayoutParams(param);
    }

    /**
     * While LoadImageTask runs, only the flag is set and onPostExecute reacts; otherwise a message
     * is shown and the activity leaves for the top screen.
     */
    public void onLoadFailed() {
        loadSuccess = false;
        if (!loading) {
            ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
            gotoTop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the innermost open element in priority order: point-type menu, effect panel,
        // move mode, offset panel, adjust panel. Only when none is open does currentMode decide.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pointMenuOpen) {
                closePointMenu();
            } else if (effectPanelOpen) {
                cancelOnBack();
            } else if (moveMode) {
                // Does the same as exitMoveMode.
                moveMode = !moveMode;
                mGraffitiView.setTouchMove(moveMode);
                updateMoveModeUi(moveMode);
            } else if (offsetPanelOpen) {
                setOffsetMenu(false);
            } else if (adjustPanelOpen) {
                closeAdjustPanel();
            } else {

                switch (currentMode) {
                    case modeDefault:
                        if (mGraffitiView == null) {
                            gotoTop();
                        } else {
                            // With an image, leaving asks first; without one, back leaves
                            // directly.
                            showConfirmDialog(CONFIRM_EXIT_CONFIRMATION);
                        }
                        break;
                    case modeAfterSave:
                        // Back after the save has started simply returns to editing.
                        currentMode = modeDefault;
                        returnDefault();
                        break;
                    case modeProcessing:
                        // While a save choice is pending, back asks whether to cancel it.
                        showConfirmDialog(CONFIRM_CANCEL_SAVE);
                        break;
                    default:
                        break;

                }
            }
            // Back is always consumed here; other keys return false without calling super, which
            // reports them as unhandled.
            return true;
        }
        return false;
    }

    /**
     * Asks before resetting; no dialog appears without an image.
     */
    private void confirmDiscard() {
        if (mGraffitiView != null) {
            showConfirmDialog(CONFIRM_DISCARD);
        }
    }

    private void setBitmapUri(Uri u) {
        outputFileUri = u;
    }

    /**
     * A later image replaces the first inside the existing GraffitiView: the size slider goes back
     * to 25, adjust and move are cleared, and undo and redo are both tinted. The first image
     * creates the view on the UI thread. Any exception shows a message and reopens the picker.
     */
    private void loadImage(Uri imageUri) {
        if (imageUri == null) {
            return;
        }

        try {
            if (mGraffitiView != null) {
                mGraffitiView.setPickResultImage(imageUri);
                resetTools();
                setIconTintState(com.facebook.R.id.expand_activities_button, false);
                setIconTintState(com.aiming.mdt.R.id.item_touch_helper_previous_elevation, false);
            } else {
                mGraffitiView = new GraffitiView(this, imageUri);
                mGraffitiView.setBlurSize(blurSize);
                mLayout.addView(mGraffitiView);

                float viewW = mGraffitiView.getViewW();
                float viewH = mGraffitiView.getViewH();
                setPreviewSize((int)viewW, (int)viewH);

                mGraffitiView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }

    /**
     * A slider counts as changed when its progress differs from max / 2; with max 100, progress 50
     * is unchanged and 51 is changed. Any changed slider shows the compare button, and the result
     * is also returned.
     */
    private boolean adjValCheck() {
        int[] seekBarIds = new int[]{com.aiming.mdt.R.id.withText, com.tushu.ads.sdk.R.id.wrap,
                com.tushu.ads.sdk.R.id.wv_game_webview, com.fancy.photo.blur.editor.R.id.seekbar_warmth,
                com.facebook.R.id.wrap_content};
        boolean changed = false;
        for (int seekBarId : seekBarIds) {
            SeekBar seekBar = findViewById(seekBarId);
            if (seekBar.getProgress() != seekBar.getMax() / 2) {
                changed = true;
            }
        }
        setCompareVisibility(changed);
        return changed;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    private void setCompareVisibility(boolean visible) {
        if (visible) {
            findViewById(com.aiming.mdt.R.id.always).setVisibility(View.VISIBLE);
        } else {
            findViewById(com.aiming.mdt.R.id.always).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds one of three confirmation dialogs by id, themed with the device default dialog theme
     * from ICS on. Each has a negative button that only closes it. An unknown id shows a dialog
     * with no message or buttons.
     */
    private void showConfirmDialog(int id) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }


        switch (id) {
            case CONFIRM_EXIT_CONFIRMATION:
                builder.setMessage(getString(com.facebook.R.style.MessengerButton_White_Large));
                builder.setPositiveButton(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                gotoTop();
                            }
                        });
                builder.setNegativeButton(getString(com.facebook.R.style.Base_Widget_AppCompat_TextView_SpinnerItem),
                        null); // Do nothing. The dialog will be closed anyway

                break;
            case CONFIRM_DISCARD:
                builder.setMessage(getString(com.facebook.R.style.MessengerButton_White));
                builder.setPositiveButton(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setIconTintState(com.facebook.R.id.expand_activities_button, false);
                                setIconTintState(com.aiming.mdt.R.id.item_touch_helper_previous_elevation, false);
                                // Resets GraffitiView's edits, then returns each slider to its
                                // midpoint; each setProgress fires that slider's
                                // onProgressChanged, which sends the neutral value to
                                // GraffitiView.
                                mGraffitiView.resetAll();

                                resetSeekBar(com.aiming.mdt.R.id.withText);
                                resetSeekBar(com.tushu.ads.sdk.R.id.wrap);
                                resetSeekBar(com.tushu.ads.sdk.R.id.wv_game_webview);

                                resetSeekBar(com.fancy.photo.blur.editor.R.id.seekbar_warmth);
                                resetSeekBar(com.facebook.R.id.wrap_content);

                            }
                        });
                builder.setNegativeButton(getString(com.facebook.R.style.Base_Widget_AppCompat_TextView_SpinnerItem),
                        null); // Do nothing. The dialog will be closed anyway

                break;
            case CONFIRM_CANCEL_SAVE:
                builder.setMessage(getString(com.facebook.R.style.Platform_V25_AppCompat_Light));
                builder.setPositiveButton(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancels the pending save choice.
                                resetState();
                            }
                        });
                builder.setNegativeButton(getString(com.facebook.R.style.Base_Widget_AppCompat_TextView_SpinnerItem),
                        null); // Do nothing. The dialog will be closed anyway

                break;
            default:
                break;
        }


        builder.create();
        builder.show();
    }

    /**
     * Moving the slider fires its onProgressChanged with fromUser false, so GraffitiView receives
     * the midpoint value; adjValCheck then updates the compare button.
     */
    public void resetSeekBar(int seekbar) {
        ((SeekBar)findViewById(seekbar)).setProgress(((SeekBar)findViewById(seekbar)).getMax() / 2);
        adjValCheck();
    }

    /**
     * Returns whether anything was closed; with the panel already closed it does nothing.
     */
    private boolean closeAdjustPanel() {
        boolean closed = false;
        if (adjustPanelOpen) {
            adjustPanelOpen = false;
            setIconTintState(com.facebook.R.id.end_padder, true);
            setAdjustMode(adjustPanelOpen);
            closed = true;
        }
        return closed;
    }

    /**
     * A switch to the panel already shown is ignored, which also avoids animating it out and back
     * in.
     */
    private void switchPanel(int newPanelId) {
        if (currentPanel == newPanelId) {
            return;
        }
        animateVisibility(currentPanel, View.GONE);
        animateVisibility(newPanelId, View.VISIBLE);
        currentPanel = newPanelId;
    }

    /**
     * Only real transitions are animated: VISIBLE is applied only to a GONE view, and GONE only to
     * a VISIBLE one. An INVISIBLE view, or any other requested visibility, is left unchanged.
     */
    private void animateVisibility(int viewId, int visibility) {
        View view = findViewById(viewId);

        if (visibility == View.VISIBLE) {
            if (view.getVisibility() == View.GONE) {
                view.setAnimation(AnimationUtils.loadAnimation(this,
                        com.fancy.photo.blur.editor.R.anim.y_in_animation));
                view.setVisibility(View.VISIBLE);
            }
        } else if (visibility == View.GONE) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setAnimation(AnimationUtils.loadAnimation(this,
                        com.fancy.photo.blur.editor.R.anim.y_out_animation));
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Icon of the eraser button: one drawable while eraser mode is on and another while it is
     * off.
     */
    private void updateEraserIcon(boolean eraserOn) {
        if (eraserOn) {
            ((ImageView)findViewById(com.facebook.R.id.com_facebook_tooltip_bubble_view_bottom_pointer))
                    .setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.common_google_signin_btn_text_light_normal_background));
        } else {
            ((ImageView)findViewById(com.facebook.R.id.com_facebook_tooltip_bubble_view_bottom_pointer))
                    .setImageDrawable(getResources().getDrawable(com.aiming.mdt.R.drawable.googleg_disabled_color_18));
        }
    }

    /**
     * Highlights the hand button and shows the move sub menu with the guide hidden. Turning it off
     * restores the eraser icon, the default sub menu and the guide.
     */
    private void updateMoveModeUi(boolean moveMode) {
        if (moveMode) {
            ((ImageView)findViewById(com.aiming.mdt.R.id.collapseActionView))
                    .setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));
            ((TextView)findViewById(com.tushu.ads.sdk.R.id.cdts_star_close))
                    .setTextColor(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));
            switchSubMenu(com.tushu.ads.sdk.R.id.clip_horizontal);
            if (mGraffitiView != null) {
                mGraffitiView.setFlagGuide(false);
            }
        } else {
            ((ImageView)findViewById(com.aiming.mdt.R.id.collapseActionView)).clearColorFilter();
            ((TextView)findViewById(com.tushu.ads.sdk.R.id.cdts_star_close))
                    .setTextColor(ContextCompat.getColor(this, com.fancy.photo.blur.editor.R.color.white));
            updateEraserIcon(eraserMode);
            switchSubMenu(com.tushu.ads.sdk.R.id.chains);
            if (mGraffitiView != null) {
                mGraffitiView.setFlagGuide(true);
            }
        }
    }

    /**
     * Same rule as switchPanel, for sub menus.
     */
    private void switchSubMenu(int newSubMenu) {
        if (currentSubMenu == newSubMenu) {
            return;
        }
        animateVisibility(currentSubMenu, View.GONE);
        animateVisibility(newSubMenu, View.VISIBLE);
        currentSubMenu = newSubMenu;
    }

    /**
     * Shows or hides the adjust sub menu and highlights or clears its button and label. The size
     * slider is disabled while adjusting. mGraffitiView must be non-null; onClick checks it before
     * opening, and closeAdjustPanel only gets here when the panel is open.
     */
    private void setAdjustMode(boolean enabled) {
        if (enabled) {
            animateVisibility(com.fancy.photo.blur.editor.R.id.sub_menu_adjust, View.VISIBLE);
            ((ImageView)findViewById(com.facebook.R.id.end_padder))
                    .setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));
            ((TextView)findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_fl)).setTextColor(ContextCompat.getColor(this, com.facebook.R.color.notification_material_background_media_default_color));
        } else {
            animateVisibility(com.fancy.photo.blur.editor.R.id.sub_menu_adjust, View.GONE);
            ((ImageView)findViewById(com.facebook.R.id.end_padder)).clearColorFilter();
            ((TextView)findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_fl)).setTextColor(ContextCompat.getColor(this, com.fancy.photo.blur.editor.R.color.white));
        }
        seekSize.setEnabled(!enabled);

        mGraffitiView.setAdjustMenu(enabled);
    }

    private void resetTools() {
        if (seekSize != null) {
            // Progress 25 sets pathSize to 50 through the slider's listener.
            seekSize.setProgress(25);
        }

        // Only the flag and the button tint are reset here; move mode's UI is reset through
        // updateMoveModeUi.
        if (adjustPanelOpen) {
            adjustPanelOpen = false;
            setIconTintState(com.facebook.R.id.end_padder, !adjustPanelOpen);
        }
        if (moveMode) {
            moveMode = false;
            updateMoveModeUi(moveMode);
        }
    }

    /**
     * Releases the failed view and drops it, so later handlers see no image, then reopens the
     * picker.
     */
    private void clearImageAndPick() {
        if (mGraffitiView != null) {
            mGraffitiView.release();
        }
        mGraffitiView = null;
        ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
        pickImage(); // Get a new image
    }

    /**
     * Opens the system image picker. Below KitKat it uses ACTION_PICK, otherwise
     * ACTION_GET_CONTENT. fromCrop is cleared for the new image.
     */
    private void pickImage() {
        fromCrop = false;
        System.gc();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_GET_CONTENT);
        }
    }

    /**
     * Positive reopens the picker, negative goes to the top screen, and cancelling with back
     * reopens the picker, so the user keeps choosing until an image loads or they leave.
     */
    private void showLoadFailedDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));

        builder.setPositiveButton(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pickImage();
            }
        });

        builder.setNegativeButton(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored),
                new DialogInterface.OnClickListener()  {
                    public void onClick(DialogInterface dialog, int id) { gotoTop(); }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pickImage();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Recycles the previous save's bitmap first, so only one save copy is held at a time.
     */
    private void saveImage() {
        try {
            if (mBitmap != null) {
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }

            mBitmap = mGraffitiView.getSaveImg();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String value = preferences.getString(getResources().getString(com.facebook.R.style.Base_Widget_AppCompat_CompoundButton_Switch), "save");

            // The bitmap is only kept when the stored value matches
            if (!value.equals("ncy.photo"))
            {
                mBitmap.recycle();
            }

            // Any Throwable, including OutOfMemoryError, shows the failure message and returns to
            // editing, as a failed write does.
            saveToFile();
        } catch (Throwable th) {
            th.printStackTrace();
            ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Platform_V21_AppCompat));
            returnDefault();
        }
    }

    /**
     * Inner task using the activity's mGraffitiView directly. The integer argument selects undo
     * with 0 or redo with 1. GraffitiView's return code is kept in the field result and, on the UI
     * thread, decides which of the undo and redo icons are tinted.
     */
    public class UndoRedoTask extends AsyncTask<Integer, Integer, Long> {
        ProgressDialog dialog;
        int result = 0;
        Context ctx;

        public UndoRedoTask(Context ctx){
            this.ctx=ctx;
        }

        @Override
        protected void onPreExecute() {
            // The spinner shows only when there is history; onPostExecute repeats the same check
            // before dismissing it.
            if(mGraffitiView.getHistorySize() != 0){
                dialog = new ProgressDialog(ctx, AlertDialog.THEME_HOLO_LIGHT);
                dialog.setCancelable(false);
                dialog.setMessage(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title));
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.show();
            }
        }

        @Override
        protected Long doInBackground(Integer... when) {

            if(mGraffitiView.getHistorySize() != 0) {
                try {
                    // Exceptions from undo or redo are swallowed, leaving result 0, which matches
                    // no case below, so the icons stay as they were.
                    switch (when[0]) {
                        case 0:
                            result = mGraffitiView.undo();
                            break;
                        case 1:
                            result = mGraffitiView.redo();
                            break;
                        default:
                            break;
                    }
                }catch(Exception e)
                {

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            if(mGraffitiView.getHistorySize() != 0) {
                // Switches on this.result, the code from doInBackground, not on the Long parameter
                // of the same name.
                switch (this.result) {
                    case 10:
                        setIconTintState(com.aiming.mdt.R.id.item_touch_helper_previous_elevation, true);
                        break;
                    case 20:
                        setIconTintState(com.facebook.R.id.expand_activities_button, false);
                        break;
                    case 21:
                        setIconTintState(com.aiming.mdt.R.id.item_touch_helper_previous_elevation, true);
                        setIconTintState(com.facebook.R.id.expand_activities_button, false);
                        break;
                    case 30:
                        setIconTintState(com.facebook.R.id.expand_activities_button, true);
                        break;
                    case 40:
                        setIconTintState(com.aiming.mdt.R.id.item_touch_helper_previous_elevation, false);
                        setIconTintState(com.facebook.R.id.expand_activities_button, true);
                        break;
                    default:
                        break;
                }
                // Dismissing relies on onPreExecute having created the dialog, which the same
                // history check ensures as long as the history size is unchanged between the two
                // calls.
                dialog.dismiss();
                mGraffitiView.invalidate();
            }
        }
    }

    /**
     * A long press on the eraser button opens a two-option dialog. The current setting is
     * preselected, and the choice is applied only with the positive button.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case com.facebook.R.id.com_facebook_tooltip_bubble_view_bottom_pointer:

                CharSequence[] opts = {
                        getString(com.facebook.R.style.Base_Widget_AppCompat_ProgressBar),
                        getString(com.facebook.R.style.Base_Widget_AppCompat_RatingBar),
                };

                // Option 1 is preselected when straight lines are on.
                int checkedItem = 0;
                if (straightLineFlag) {
                    checkedItem = 1;
                }
                // The buffered choice starts at the current setting, so confirming without a pick
                // keeps it.
                setStraightLine(straightLineFlag);

                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder
                        .setTitle(getString(com.facebook.R.style.Base_Widget_AppCompat_ProgressBar_Horizontal))
                        .setSingleChoiceItems(opts, checkedItem, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == 0) {
                                    setStraightLine(false);
                                } else {
                                    setStraightLine(true);
                                }
                            }
                        }).setPositiveButton(getString(com.facebook.R.style.Base_Widget_AppCompat_Toolbar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The buffered choice is applied here: to the field, to
                                // GraffitiView and to the label.
                                straightLineFlag = straightLineChoice;
                                if (mGraffitiView != null) {
                                    mGraffitiView.setFlagStraightLine(straightLineFlag);
                                }
                                updateStraightLineLabel(straightLineFlag);
                            }
                        }).setNegativeButton(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored),
                        new DialogInterface.OnClickListener() {
                            // The negative button leaves straightLineFlag unchanged, and the next
                            // long press resets the buffer anyway.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();

                break;

            default:
                return false;
        }
        return true;
    }

    private void refreshAd() {
        requestAd();
    }

    /**
     * Called by InterstitialAdListener when an interstitial closes; without consent it returns at
     * once.
     */
    final void requestAd() {
        int saveConsentStatus = ConsentPrefs.getAdConsent(getApplicationContext());
        if (saveConsentStatus == ConsentPrefs.NO_CONSENT) {
            return;
        }
        if (saveConsentStatus == 10) {
            new AdRequest.Builder().build();
        }
        Bundle bundle = new Bundle();
        bundle.putString("npa", "1");
        new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
    }

    /**
     * Loads the banner whose view id is given. No request is made without consent. Status 10 sends
     * a plain request, and any other status adds "npa" = "1", AdMob's extra for non-personalised
     * ads.
     */
    private void loadBannerAd(int idAdView) {
        adView = findViewById(idAdView);

        int saveConsentStatus = ConsentPrefs.getAdConsent(getApplicationContext());
        if (saveConsentStatus != ConsentPrefs.NO_CONSENT) {
            AdRequest adRequest;
            if (saveConsentStatus == 10) {
                adRequest = new AdRequest.Builder()
                        .build();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();
            }

            adView.loadAd(adRequest);
        }
    }

    /**
     * Teardown: recycle the save bitmap, release GraffitiView, destroy the banner, strip the view
     * tree, then persist blurSize so onCreate restores it. The last two steps each have their own
     * try, so one failure skips neither the other nor super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        recycleBitmap(mBitmap);
        mBitmap = null;
        if (mGraffitiView != null) {
            mGraffitiView.release();
        }

        mAdBannerView.onDestroy();

        System.gc();
        try {
            cleanupView(findViewById(com.facebook.R.id.activity_chooser_view_content));
        } catch (Exception e) {

        }
        System.gc();
        try {
            Resources res = getResources();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editObj = preferences.edit();
            editObj.putInt(res.getString(com.facebook.R.style.RtlUnderlay_Widget_AppCompat_ActionButton), blurSize);
            editObj.apply();
        }catch (Exception e) {

        }
        super.onDestroy();
    }

    /**
     * Null and already-recycled bitmaps are skipped.
     */
    private void recycleBitmap(Bitmap b) {
        if (b != null) {
            if (!b.isRecycled()) {
                b.recycle();
            }
        }
        System.gc();
    }

    /**
     * Resumes the banner and the ad helper, and sets isResumed, which lets saveToFile open ASave
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mAdBannerView.onResume();
        OtherUtil.setInnerContext(this);
        OtherUtil.activityResume(this);

        isResumed = true;

    }

    @Override
    protected void onPause() {

        mAdBannerView.onPause();
        OtherUtil.activityPause(this);
        // Clearing isResumed makes saveToFile return to editing instead of opening ASave.
        isResumed = false;
        super.onPause();
    }

    /**
     * Builds a timestamped JPEG path under a folder on external storage, creating the folder if it
     * is missing. A Japanese default locale uses pattern yyyyMMdd_HHmmss, and any other uses
     * MMMddyyyy_HHmmss with US month abbreviations. The timestamp has one-second resolution.
     */
    public String buildSavePath() {

        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        SimpleDateFormat sdf;
        if(Locale.getDefault().equals(Locale.JAPAN))
        {
            sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        }
        else
        {
            sdf = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }
        String savePath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle);
        String fileName = getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle) + "_" + sdf.format(cal.getTime()) + ".jpg";
        String saveFilePath = savePath + "/" + fileName;

        // mkdir creates only the last directory, which sits directly under the external storage
        // root. Its result is not checked, and a folder that still does not exist shows up in
        // saveToFile as a FileNotFoundException.
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return saveFilePath;
    }

}
