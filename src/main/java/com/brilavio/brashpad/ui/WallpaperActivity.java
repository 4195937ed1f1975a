/*
 * Hosts the editor for one wallpaper painter. The "painter" intent extra picks a painter class by
 * reflection and names its default params, UI tree and badge resources. The params to edit come
 * from the "params" extra, else from preferences, else from the defaults. A ParamsUiTree read from
 * a raw resource is turned into nested menu pages inside a StackLayout, and each menu action or
 * editor page (list, int slider, HV/S color) writes into params, saves it to preferences and calls
 * repaint. repaint hands a full-size bitmap to the painter and disables the set and save buttons
 * until onComplete re-enables them and shows the result, which can then be saved as PNG, shared as
 * a brashpad URI holding the params blob, or cropped and set as wallpaper.
 */
package com.brilavio.brashpad.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brilavio.brashpad.R;
import com.brilavio.brashpad.Utils;
import com.brilavio.brashpad.painter.PaletteManager;
import com.brilavio.brashpad.painter.WallpaperPainter;
import com.brilavio.brashpad.painter.WallpaperParams;
import com.brilavio.brashpad.ui.layout.StackLayout;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself as the painter's completion listener, so onComplete is the point where a render
 * into render has finished and the buttons that read it are enabled again.
 */
public class WallpaperActivity
        extends Activity
        implements WallpaperPainter.OnCompleteListener {

    // The number of ms to wait already by the time we show a progress bar
    private static final int MAX_BEFORE_PROGRESS = 250;
    /**
     * The class name is built from the "painter" extra exactly as given, so the case must match
     * the class: "Foo" gives com.brilavio.brashpad.painter.FooPainter. Resource lookups use the
     * lowercased name instead.
     */
    public static final String TPL_PAINTER = "com.brilavio.brashpad.painter.%sPainter";
    /**
     * Drawable name of the painter badge, filled with the lowercased painter name, so "Foo" looks
     * up "badge_foo".
     */
    public static final String TPL_BADGE = "badge_%s";
    /**
     * Raw resource holding the params UI tree definition, filled with the lowercased painter name
     * and read once in onCreate.
     */
    private static final String TPL_UIDEF = "uidef_%s";
    /**
     * Drawable name prefix for menu and choice icons; the slot is filled with an icon name taken
     * from the UI tree, not with the painter name.
     */
    private static final String TPL_ICON = "uicon_%s";
    /**
     * String resource prefix for the content descriptions that a long press shows as a cheat sheet
     * toast.
     */
    private static final String TPL_UIDESC = "uidesc_%s";
    private static final String TAG = "WallpaperActivity";
    /**
     * Preferences flag; once set to true by the first long press with a description, the cheat
     * sheet reminder stays hidden on later launches.
     */
    private static final String SEEN_CHEAT_SHEET_REMINDER = "seen_cheat_sheet_reminder";
    /**
     * Window in ms inside which a second Back press at the root menu is passed on to the system
     * instead of showing the exit toast again.
     */
    private static final long DOUBLE_BACK_TIMEOUT = 2000;
    private static final String TPL_BRASHPAD_URI = "brashpad://%s.pnt/%s";
    /**
     * Preferences key for the last edited params, filled with the painter name as given (not
     * lowercased), so every painter keeps its own saved params.
     */
    public static final String TPL_PREFS = "params_%s";
    /**
     * String resource holding the default params blob, filled with the lowercased painter name.
     */
    public static final String TPL_DEF_PARAMS = "def_painter_params_%s";
    private WallpaperManager wallpaperManager;
    private ProgressBar renderProgress;
    private AlertDialog shareDialog;
    private ImageButton saveWallpaper;
    /**
     * Menu page that Back returns to; null means the root page is showing, so Back falls through
     * to the double-press exit logic in onKeyDown.
     */
    private ParamsUiTree.Menu prevMenu;
    /**
     * Toasts that may still be on screen; cancelAllToasts empties it before a new cheat sheet or
     * exit toast is shown, and on pause.
     */
    private LinkedList<Toast> allToasts = new LinkedList<>();
    private OnClickListener menuItemListener;
    private OnClickListener menuBackListener;
    private WallpaperPainter painter;
    private Handler mainHandler;
    private Button setWallpaper;
    private WallpaperParams params;
    private SharedPreferences prefs;
    private PreviewView renderView;
    private StackLayout paramsView;
    /**
     * Full-size bitmap the painter draws into; null before the first repaint and while paused.
     */
    private Bitmap render;
    /**
     * Quarter-size copy of the last finished render, shown as a placeholder while a new render is
     * being drawn into render.
     */
    private Bitmap renderScaled;
    /**
     * Holds render across a pause; the system may clear a soft reference under memory pressure, in
     * which case onResume repaints from scratch.
     */
    private SoftReference<Bitmap> renderCache;
    private SoftReference<Bitmap> renderScaledCache;
    private View cheatSheetReminder;
    private OnLongClickListener menuLongClickHandler;
    private ProgressDialog opWait;
    /**
     * PNG written from render for the Crop activity to read; it and cropOutputFile are deleted
     * once the crop flow ends in success, failure or cancel.
     */
    private File cropInputFile;
    private File cropOutputFile;
    private String painterName;
    /**
     * elapsedRealtime of the last Back press that showed the exit toast; starts at 0.
     */
    private long lastBackPressed;
    /**
     * Screen density, the factor from dp to px, used to offset cheat sheet toasts.
     */
    private float pxInDP;
    /**
     * Next child index in paramsView for a generated menu page; it starts just after the root page
     * and each page built in constructParamsUiMenu takes the current value and increments it.
     */
    private int paramsUiInsertIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize palette engine
        PaletteManager pm = new PaletteManager(this);

        // Convenience property
        pxInDP = getResources().getDisplayMetrics().density;

        // Make interface fullscreen
        getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Required for later
        mainHandler = new Handler(getMainLooper());

        // Bind to UI
        setContentView(R.layout.activity_wallpaper);
        cheatSheetReminder = findViewById(R.id.cheat_sheet_reminder);
        renderView = (PreviewView) findViewById(R.id.render_view);
        paramsView = (StackLayout) findViewById(R.id.params_view);
        renderProgress = (ProgressBar) findViewById(R.id.render_progress);
        setWallpaper = (Button) findViewById(R.id.set_wallpaper);
        saveWallpaper = (ImageButton) findViewById(R.id.save_wallpaper);
        // Not cancelable so the user cannot act while a wallpaper, save or crop job runs on a
        // background thread; each of those flows dismisses it itself when done.
        opWait = new ProgressDialog(this);
        opWait.setIndeterminate(true);
        opWait.setCancelable(false);
        opWait.setCanceledOnTouchOutside(false);

        // Init wallpaper manager
        wallpaperManager = WallpaperManager.getInstance(this);

        // Init share dialog
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        LayoutInflater i = getLayoutInflater();
        // Inflated without a parent because the dialog supplies the container through setView.
        View v = i.inflate(R.layout.dialog_share, null);
        b.setView(v);
        shareDialog = b.create();

        // Bind events
        v.findViewById(R.id.share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the chooser opens; the shared text embeds the params
                // blob so a receiver can rebuild the same wallpaper.
                shareDialog.cancel();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        String.format(TPL_BRASHPAD_URI, painterName,
                                params.toBlob()));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        setWallpaper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                opWait.setMessage(getString(R.string.setting_wallpaper));
                opWait.show();
                Thread thread = new Thread(new Runnable() {
                    boolean success;
                    @Override
                    public void run() {
                        try {
                            wallpaperManager.setBitmap(render);
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                opWait.dismiss();
                                if (!success) {
                                    Toast.makeText(WallpaperActivity.this,
                                            getString(R.string
                                                .setting_wallpaper_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        });
        saveWallpaper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWallpaper();
            }
        });
        findViewById(R.id.share_wallpaper).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.show();
            }
        });
        // Sets the wallpaper through a crop step: the render is written as PNG to cropInputFile on
        // a daemon thread, then the Crop activity is started on the UI thread and its result comes
        // back in onActivityResult. opWait stays shown across the crop activity and is dismissed
        // there.
        setWallpaper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                opWait.setMessage(getString(R.string.preparing_for_crop));
                opWait.show();
                Thread thread = new Thread(new Runnable() {
                    boolean success;
                    @Override
                    public void run() {
                        try {
                            FileOutputStream fstream =
                                    new FileOutputStream(cropInputFile, false);
                            try {
                                // For PNG the quality argument is ignored because the format is
                                // lossless, so 0 does not reduce quality.
                                render.compress(Bitmap.CompressFormat.PNG, 0,
                                        fstream);
                            } finally {
                                // Closed in finally so the file handle is released even when
                                // compress throws.
                                fstream.close();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Crop reads cropInputFile and writes the cropped image to
                                    // cropOutputFile; the launch must happen on the UI thread
                                    // since it starts an activity.
                                    new Crop(Uri.fromFile(cropInputFile))
                                            .output(Uri.fromFile(cropOutputFile))
                                            .start(WallpaperActivity.this);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a write failure the spinner is dismissed and both crop files are
                            // deleted, since the crop activity never starts and onActivityResult
                            // will not clean up.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    opWait.dismiss();
                                    if (!success) {
                                        Toast.makeText(WallpaperActivity.this,
                                                getString(R.string
                                                    .setting_wallpaper_failed),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    cropInputFile.delete();
                                    cropOutputFile.delete();
                                }
                            });
                        }
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        });

        // Check whether we ever saw the cheat sheet reminder and display the
        // reminder accordingly.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (!prefs.getBoolean(SEEN_CHEAT_SHEET_REMINDER, false)) {
            cheatSheetReminder.setVisibility(View.VISIBLE);
        }

        // Get painter name from launch intent and find its associated default
        // params. Then go through a bunch of steps to load the right params
        // to work on. If there is a recorded parameter in preferences that
        // would coexist with default params and any other undefined parameters.
        // From there, we can instantiate the right painter.
        painterName = getIntent().getStringExtra("painter");
        WallpaperParams defParams = new WallpaperParams(
                getString(Utils.toResId(this, TPL_DEF_PARAMS,
                        painterName.toLowerCase(), "string")));
        String intentParamBlob = getIntent().getStringExtra("params");
        // Precedence is intent extra first (for example an opened share URI), then the blob saved
        // by saveParams, then the defaults.
        if (intentParamBlob == null) {
            String recordedParamBlob = prefs.getString(
                    String.format(TPL_PREFS, painterName), null);
            if (recordedParamBlob == null) {
                params = new WallpaperParams(defParams);
            } else {
                params = new WallpaperParams(recordedParamBlob);
            }
        } else {
            params = new WallpaperParams(intentParamBlob);
        }
        params.setDefaults(defParams);
        try {
            // The class is looked up from TPL_PAINTER and must be a WallpaperPainter with a public
            // constructor taking a Context.
            Class painterClass = Class.forName(String.format(TPL_PAINTER,
                    painterName));
            Constructor c = painterClass.getConstructor(Context.class);
            painter = (WallpaperPainter) c.newInstance(this);
        } catch (InstantiationException | IllegalAccessException |
                InvocationTargetException | NoSuchMethodException |
                ClassNotFoundException e) {
        }
        // Palette manager and completion listener are set here, before the first repaint that
        // onResume triggers.
        painter.setPaletteManager(pm);
        painter.setOnCompleteListener(this);

        // Prepare files that would be used for cropping
        File cacheDir = new File(getFilesDir(), "setwpcache");
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();
        // Names include the painter name, so each painter uses its own pair of crop files.
        cropInputFile = new File(cacheDir, painterName + ".in.png");
        cropOutputFile = new File(cacheDir, painterName + ".out.png");

        // Load params ui tree
        ParamsUiTree uiTree = new ParamsUiTree();
        // Raw resource uidef_<lowercased name>; load parses it into root menu, sub menus and
        // actions that the rest of onCreate turns into views.
        int treeResId = Utils.toResId(this, TPL_UIDEF,
                painterName.toLowerCase(), "raw");
        BufferedReader br = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(treeResId)));
        uiTree.load(br);

        // Listen for long clicks on menu items. This serves two purposes. It
        // dismisses the cheat sheet reminder for good and it allows people to
        // see the description of the button rather than activate it. This is
        // useful if one wants to know what the button does without having to
        // trigger it.
        menuLongClickHandler = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only views with a content description show a cheat sheet; returning true below
                // consumes the long press, so the view's click action does not fire.
                CharSequence desc = v.getContentDescription();
                if (desc != null) {
                    showMenuCheatSheet(v, desc.toString());
                    // The first such long press records the flag and fades out the reminder; later
                    // ones only show the toast.
                    if (!prefs.getBoolean(SEEN_CHEAT_SHEET_REMINDER, false)) {
                        prefs.edit().putBoolean(SEEN_CHEAT_SHEET_REMINDER,
                                true).apply();
                        // Fades to alpha 0, then onAnimationEnd sets GONE so the reminder also
                        // stops taking layout space.
                        cheatSheetReminder.animate().alpha(0
                                ).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) { }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                cheatSheetReminder.setVisibility(View.GONE);
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).setDuration(getResources().getInteger(
                                android.R.integer.config_mediumAnimTime)
                                ).start();
                    }
                }

                return true;
            }
        };

        // Create various event listeners for the ui
        Slider.OnValueChangeListener sliderValueChangeListener
                = new Slider.OnValueChangeListener() {
            @Override
            public void onValueChange(Slider ss) {
                final ParamsUiTree.Action a = (ParamsUiTree.Action) ss.getTag();
                // The slider runs from 0 to max minus min, and the first arg is min, so the offset
                // restores the real value: args "10","50" give a slider of 0..40, and position 15
                // stores 25.
                int offset = Integer.parseInt(a.args.get(0));
                params.putInt(a.name, ss.getValue() + offset);
                saveParams();
                repaint();
            }
        };
        SView.OnSChangeListener scViewChangeListener = new SView.OnSChangeListener() {
            @Override
            public void onSChange(SView v) {
                final ParamsUiTree.Action a = (ParamsUiTree.Action) v.getTag();
                // The stored color joins H, S and V from this view; only saturation changes here,
                // so the new S is pushed into the HV view to keep both pickers in step.
                int color = Color.HSVToColor(new float[]{v.getH(), v.getS(),
                        v.getV()});
                params.putInt(a.name, color);
                ((HVView) findViewById(R.id.action_color_hv)
                        ).setS(v.getS());
                saveParams();
                repaint();
            }
        };
        HVView.OnHVChangeListener hvViewChangeListener = new HVView.OnHVChangeListener() {
            @Override
            public void onHVChange(HVView v) {
                final ParamsUiTree.Action a = (ParamsUiTree.Action) v.getTag();
                // The HV view changes hue and value, which are pushed into the S view so its
                // gradient matches the new color.
                int color = Color.HSVToColor(new float[]{v.getH(), v.getS(),
                        v.getV()});
                params.putInt(a.name, color);
                ((SView) findViewById(R.id.action_color_s)
                        ).setH(v.getH());
                ((SView) findViewById(R.id.action_color_s)
                        ).setV(v.getV());
                saveParams();
                repaint();
            }
        };
        OnClickListener lastChoiceListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each choice button is tagged with its action and the index of its value in the
                // action's args.
                final Pair<ParamsUiTree.Action, Integer> arg =
                        (Pair<ParamsUiTree.Action, Integer>) v.getTag();
                ParamsUiTree.Action a = arg.first;
                final String choice = arg.first.args.get(arg.second);
                ViewGroup choices =
                    (ViewGroup) findViewById(R.id.action_list_choices);
                int count = choices.getChildCount();
                // Marks only the clicked button as selected and resets every other button in the
                // list.
                for(int i = 0; i < count; i++) {
                    ImageButton btn =
                            (ImageButton) choices.getChildAt(i);
                    btn.setBackgroundResource(btn == v ?
                            R.drawable.trans_button_selected :
                            R.drawable.trans_button);
                }
                // Params are saved and repainted only when the choice differs from the stored
                // value, so tapping the current choice again costs no render.
                if (!choice.equals(params.get(a.name, null))) {
                    params.put(a.name, choice);
                    saveParams();
                    repaint();
                }
            }
        };
        menuItemListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button's tag is either a Menu, which opens its page, or an Action, which runs
                // directly or opens an editor page.
                Object obj = v.getTag();
                if (obj instanceof ParamsUiTree.Menu) {
                    ParamsUiTree.Menu m = (ParamsUiTree.Menu) obj;
                    // A menu may carry its own passive action, which runs when the menu is opened.
                    if (m.action != null) {
                        handlePassiveAction(m.action);
                    }
                    // Back from the opened page returns to the page holding this menu.
                    prevMenu = m.parent;
                    paramsView.setActiveChild(m.viewId);
                } else {
                    ParamsUiTree.Action a = (ParamsUiTree.Action) obj;
                    // Passive actions ("gen", "set") apply at once; anything else opens the
                    // matching editor page, and an unknown action type does nothing.
                    if (!handlePassiveAction(a)) {
                        switch (a.action) {
                        case "list": {
                            // The list's args, argIcons and argDescs are read by the same index,
                            // so they must be equally long.
                            String currentParam = params.get(a.name, null);

                            // Setup the list view
                            findViewById(R.id.action_list_go_back)
                                    .setTag(a);
                            ViewGroup lw = (ViewGroup)
                                    findViewById(R.id.action_list_choices);
                            // The list page is shared by all list actions, so the previous
                            // action's buttons are removed first.
                            lw.removeAllViews();
                            for (int i = 0; i < a.args.size(); i++) {
                                ImageButton choiceButton =
                                        new ImageButton(WallpaperActivity.this);
                                LinearLayout.LayoutParams params =
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                choiceButton.setLayoutParams(params);
                                choiceButton.setPadding(0, 0, 0, 0);
                                choiceButton.setImageResource(
                                        Utils.toResId(WallpaperActivity.this,
                                                TPL_ICON, a.argIcons.get(i), "drawable"));
                                // The button whose value equals the stored param starts selected;
                                // with no stored value none is selected.
                                choiceButton.setBackgroundResource(
                                        (currentParam != null && currentParam.equals(
                                                a.args.get(i))) ?
                                                R.drawable.trans_button_selected :
                                                R.drawable.trans_button);
                                choiceButton.setOnClickListener(lastChoiceListener);
                                choiceButton.setOnLongClickListener(menuLongClickHandler);
                                // A null desc leaves no content description, so a long press on
                                // that choice shows no cheat sheet.
                                choiceButton.setContentDescription(
                                        a.argDescs.get(i) == null ? null :
                                                getString(Utils.toResId(
                                                        WallpaperActivity.this,
                                                        TPL_UIDESC, a.argDescs.get(i),
                                                        "string")));
                                choiceButton.setTag(
                                        new Pair<>(a, i));

                                lw.addView(choiceButton);
                            }

                            // Go to the list view
                            prevMenu = a.parent;
                            // Editor page indexes are looked up each time rather than stored,
                            // because generated menu pages inserted into paramsView shift the
                            // indexes of the pages after them.
                            paramsView.setActiveChild(
                                    paramsView.indexOfChild(findViewById(
                                            R.id.action_list)));
                            break;
                        }
                        case "int": {
                            // Args are min then max; an unparsable or missing arg throws here.
                            int min = Integer.parseInt(a.args.get(0));
                            int max = Integer.parseInt(a.args.get(1));

                            // Setup the slider view
                            Slider p =
                                    (Slider) findViewById(R.id.action_slider_slider);
                            // With args "-5","5" the slider max is 10, and a stored 0 (also the
                            // default when unset) is shown at position 5.
                            p.setMax(max - min);
                            p.setTag(a);
                            p.setValue(params.getInt(a.name, 0) - min);
                            findViewById(R.id.action_slider_go_back).setTag(a);

                            // Go to slider view
                            prevMenu = a.parent;
                            paramsView.setActiveChild(
                                    paramsView.indexOfChild(findViewById(
                                            R.id.action_slider)));
                            break;
                        }
                        case "color": {
                            // The stored int color is split into hue, saturation and value so both
                            // pickers start from it; an unset param starts from color 0.
                            float hsv[] = new float[3];
                            Color.colorToHSV(params.getInt(a.name, 0), hsv);
                            HVView hv = (HVView) findViewById(R.id.action_color_hv);
                            SView s = (SView) findViewById(R.id.action_color_s);

                            // Setup views
                            findViewById(R.id.action_color_go_back).setTag(a);
                            hv.setTag(a);
                            hv.setH(hsv[0]);
                            hv.setS(hsv[1]);
                            hv.setV(hsv[2]);
                            s.setTag(a);
                            s.setH(hsv[0]);
                            s.setS(hsv[1]);
                            s.setV(hsv[2]);

                            // Go to color choice ui
                            prevMenu = a.parent;
                            paramsView.setActiveChild(
                                    paramsView.indexOfChild(findViewById(
                                            R.id.action_color)));
                            break;
                        }
                        }
                    }
                }
            }
        };
        menuBackListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back buttons are tagged with the item whose page they leave; the page holding
                // that item is shown and prevMenu moves to its parent, so for root > A > action,
                // Back shows A and the next Back shows root.
                ParamsUiTree.MenuItem m = (ParamsUiTree.MenuItem) v.getTag();
                prevMenu = m.parent.parent;
                paramsView.setActiveChild(m.parent.viewId);
            }
        };

        // Populate ui from ui tree
        ViewGroup rootMenu = (ViewGroup) findViewById(R.id.root_menu);
        // The root page keeps its layout index; generated menu pages are inserted right after it.
        uiTree.root.viewId = paramsView.indexOfChild(rootMenu);
        paramsUiInsertIndex = uiTree.root.viewId + 1;
        rootMenu.setTag(uiTree.root);
        ((ImageView) findViewById(R.id.painter_badge)).setImageResource(
                Utils.toResId(this, TPL_BADGE, painterName.toLowerCase(),
                        "drawable"));
        findViewById(R.id.action_list_go_back).setOnClickListener(menuBackListener);
        findViewById(R.id.action_color_go_back).setOnClickListener(menuBackListener);
        findViewById(R.id.action_slider_go_back).setOnClickListener(menuBackListener);
        findViewById(R.id.action_list_go_back).setOnLongClickListener(menuLongClickHandler);
        findViewById(R.id.action_color_go_back).setOnLongClickListener(menuLongClickHandler);
        findViewById(R.id.action_slider_go_back).setOnLongClickListener(menuLongClickHandler);
        ((HVView) findViewById(R.id.action_color_hv)).setOnHVChangeListener(
                hvViewChangeListener);
        ((SView) findViewById(R.id.action_color_s)).setOnSChangeListener(
                scViewChangeListener);
        ((Slider) findViewById(R.id.action_slider_slider)).setOnValueChangeListener(
                sliderValueChangeListener);
        // Builds the root buttons and, recursively, every menu page below them.
        constructParamsUiMenu(uiTree.root.subs, (ViewGroup) findViewById(R.id.root_menu_subs));
    }

    /**
     * Saves render as PNG on a daemon thread after checking that external storage is mounted, then
     * reports the outcome on the UI thread.
     */
    private void saveWallpaper() {
        // Closes the share dialog in case it is open.
        shareDialog.cancel();
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.storage_not_available),
                    Toast.LENGTH_LONG).show();
        } else {
            opWait.setMessage(getString(R.string.saving_wallpaper));
            opWait.show();
            Thread thread = new Thread(new Runnable() {
                // Stays null when saveHelper throws, which the UI runnable reports as a failed
                // save.
                File file;
                @Override
                public void run() {
                    try {
                        file = saveHelper();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            opWait.dismiss();
                            if (file != null) {
                                // Asks the media scanner to index the new file so gallery apps can
                                // list it.
                                sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(file)));
                                Toast.makeText(WallpaperActivity.this,
                                        getString(R.string.saving_done),
                                        Toast.LENGTH_SHORT).show();
                                Log.d(TAG, "Saved " + painterName + ":"
                                        + params.toBlob());
                            } else {
                                Toast.makeText(WallpaperActivity.this,
                                        getString(R.string.saving_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Writes render to a new timestamped PNG in a Brashpad folder at the root of external storage
     * and returns that file.
     */
    private File saveHelper() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Brashpad");
        // mkdirs also returns false when the folder already exists, so only a path that is still
        // not a directory counts as an error.
        if (!dir.mkdirs()) {
            if (!dir.isDirectory()) {
                throw new IOException("Could not create directory");
            }
        }
        // One timestamp fills the date (%tF), time (%tT) and millisecond (%tL) fields; colons are
        // replaced, so 12:30:05 becomes 12-30-05 in "Foo_<date>_12-30-05_042.png".
        long time = new Date().getTime();
        File file = new File(dir, String.format("%s_%tF_%tT_%tL.png",
                        painterName, time, time, time).replace(':', '-'));
        FileOutputStream fstream = new FileOutputStream(file,
                false);
        try {
            render.compress(Bitmap.CompressFormat.PNG, 0, fstream);
        } finally {
            // Closed in finally so the stream is released even when compress throws.
            fstream.close();
        }
        return file;
    }

    /**
     * Cancels each tracked toast and removes it through the iterator, leaving the list empty.
     */
    private void cancelAllToasts() {
        for (Iterator<Toast> toastIt = allToasts.iterator();
             toastIt.hasNext(); ) {
            Toast t = toastIt.next();
            t.cancel();
            toastIt.remove();
        }
    }

    /**
     * Shows msg as a short toast centered horizontally over v and raised by paramsView's height
     * plus 10dp from the bottom edge.
     */
    private void showMenuCheatSheet(View v, String msg) {
        int location[] = new int[2];
        v.getLocationInWindow(location);
        // x is the horizontal center of v in window coordinates.
        int x = location[0] + v.getWidth() / 2;
        // With Gravity.END in a left-to-right layout the x offset counts from the right edge, so
        // the center is converted: screen width 1080 and center 900 give an offset of 180.
        if (ViewCompat.getLayoutDirection(v) == ViewCompat.LAYOUT_DIRECTION_LTR) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            x = screenWidth - x;
        }
        Toast t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.BOTTOM | Gravity.END,
                x,
                Math.round(paramsView.getHeight() + 10 * pxInDP));
        cancelAllToasts(); // so earlier toasts don't linger on
        allToasts.add(t);
        t.show();
    }

    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only crop results are handled; on success the cropped file is streamed into the
        // wallpaper manager on a daemon thread, otherwise the crop files are dropped at once.
        if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                Thread thread = new Thread(new Runnable() {
                    boolean success;
                    @Override
                    public void run() {
                        try {
                            InputStream input =
                                    new FileInputStream(cropOutputFile);
                            try{
                                // setStream may block while the image is decoded and applied, so
                                // it runs off the UI thread; the stream is closed in finally.
                                wallpaperManager.setStream(input);
                            } finally {
                                input.close();
                            }
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                opWait.dismiss();
                                if (!success) {
                                    Toast.makeText(WallpaperActivity.this,
                                            getString(R.string
                                                    .setting_wallpaper_failed),
                                            Toast.LENGTH_LONG).show();
                                }
                                // Both crop files are removed whether setting the wallpaper worked
                                // or not.
                                cropInputFile.delete();
                                cropOutputFile.delete();
                            }
                        });
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } else {
                // Crop was cancelled or failed, so the spinner shown before the crop activity is
                // dismissed here.
                opWait.dismiss();
                cropInputFile.delete();
                cropOutputFile.delete();
            }
        }
    }

    /**
     * Runs "gen" and "set" actions, which change params directly, then saves and repaints and
     * returns true; for any other action type it returns false and changes nothing, leaving the
     * caller to open an editor.
     */
    private boolean handlePassiveAction(ParamsUiTree.Action action) {
        boolean repaint = true;
        switch (action.action) {
        case "gen": {
            String genType = null;
            // "gen" takes an optional generator type as its first arg and passes null without one;
            // the painter returns the params object that replaces the current one.
            if (action.args.size() > 0) {
                genType = action.args.get(0);
            }
            params = painter.genParams(genType, params);
            break;
        }
        case "set":
            // "set" stores its first arg as the param's string value.
            params.put(action.name, action.args.get(0));
            break;
        default:
            repaint = false;
            break;
        }
        if (repaint) {
            saveParams();
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Back first walks up the menu pages via prevMenu; at the root, the first press shows an exit
     * toast and a second press within DOUBLE_BACK_TIMEOUT goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean handled = true;
        // Shows the page in prevMenu and moves prevMenu one level up, so repeated presses climb to
        // the root.
        if (keyCode == KeyEvent.KEYCODE_BACK && prevMenu != null) {
            paramsView.setActiveChild(prevMenu.viewId);
            prevMenu = prevMenu.parent;
        } else if (keyCode == KeyEvent.KEYCODE_BACK &&
                SystemClock.elapsedRealtime() - lastBackPressed >
                        DOUBLE_BACK_TIMEOUT) {
            lastBackPressed = SystemClock.elapsedRealtime();
            Toast toast = Toast.makeText(this, getString(
                    R.string.back_again_to_exit), Toast.LENGTH_SHORT);
            cancelAllToasts(); // so earlier toasts don't linger on
            allToasts.add(toast);
            toast.show();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Adds a view to viewGroup for each item in subs, depth first; each Menu also gets its own
     * page inserted into paramsView and filled by a recursive call, and each view is tagged with
     * its item for the click listeners.
     */
    private void constructParamsUiMenu(List<ParamsUiTree.MenuItem> subs,
            ViewGroup viewGroup) {
        for (ParamsUiTree.MenuItem sub : subs) {
            boolean isBtn = true;
            ImageView subButton;
            if (sub instanceof ParamsUiTree.Menu) {
                subButton = new ImageButton(WallpaperActivity.this);
                ParamsUiTree.Menu m = (ParamsUiTree.Menu) sub;
                // Post-increment gives this menu the current index; the recursive call below then
                // hands later indexes to its nested menus.
                m.viewId = paramsUiInsertIndex++;
                ViewGroup menuItem = (ViewGroup) getLayoutInflater().inflate(
                        R.layout.paramsui_menu, viewGroup, false);
                ViewGroup menuSubs = (ViewGroup) menuItem
                        .findViewById(R.id.rep_menu_subs);
                View goBack = menuItem
                        .findViewById(R.id.rep_go_back);
                // The page's back button is tagged with the menu itself, so menuBackListener
                // returns to the page holding it.
                goBack.setOnClickListener(menuBackListener);
                goBack.setOnLongClickListener(menuLongClickHandler);
                goBack.setTag(sub);
                // Inserting at this index shifts the pages already at or after it one place up.
                paramsView.addView(menuItem, m.viewId);
                constructParamsUiMenu(m.subs, menuSubs);
            } else {
                // A "none" action becomes a plain image with no listeners or background, so it
                // cannot be clicked.
                if ("none".equals(((ParamsUiTree.Action) sub).action)) {
                    subButton = new ImageView(WallpaperActivity.this);
                    isBtn = false;
                } else {
                    subButton = new ImageButton(WallpaperActivity.this);
                }
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            subButton.setLayoutParams(params);
            subButton.setImageResource(Utils
                    .toResId(this, TPL_ICON, sub.icon, "drawable"));
            if (isBtn) {
                subButton.setOnClickListener(menuItemListener);
                subButton.setOnLongClickListener(menuLongClickHandler);
                // A null desc leaves no content description, so a long press shows no cheat sheet.
                subButton.setContentDescription(sub.desc == null ? null :
                        getString(Utils.toResId(
                                WallpaperActivity.this, TPL_UIDESC,
                                sub.desc, "string")));
                subButton.setBackgroundResource(R.drawable.trans_button);
            }
            subButton.setPadding(0, 0, 0, 0);
            subButton.setTag(sub);
            viewGroup.addView(subButton);
        }
    }

    /**
     * Stores the params blob under this painter's key; apply writes to disk in the background, so
     * a quick sequence of edits does not block the UI.
     */
    private void saveParams() {
        prefs.edit ().putString(String.format(TPL_PREFS, painterName),
                params.toBlob ()).apply ();
    }

    /**
     * Both buttons read render, so they are turned on and off together around a render.
     */
    private void enableSetWallpaperButton(boolean enable) {
        setWallpaper.setEnabled(enable);
        saveWallpaper.setEnabled(enable);
    }

    /**
     * Starts a new render of params into render, keeping the last finished image visible in the
     * meantime.
     */
    private void repaint() {
        // Create render bitmap if necessary
        if (render == null) {
            Point p = new Point();
            Utils.getScreenSize(this, p);
            // Render is 1.2 times the longer screen side wide and that side high, so 1080x1920
            // gives 2304x1920 and a 576x480 scaled copy.
            int h = Math.max(p.x, p.y);
            int w = Math.round(1.2f * h);
            render = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            renderScaled = Bitmap.createBitmap(render.getWidth() / 4,
                    render.getHeight() / 4,
                    Bitmap.Config.ARGB_8888);
        }
        // An enabled set button means no render is running and render holds a finished image,
        // which is downscaled into renderScaled and shown as the placeholder; during a running
        // render this step is skipped.
        if (setWallpaper.isEnabled()) {
            Canvas c = new Canvas(renderScaled);
            c.drawBitmap(render, new Rect(0, 0, render.getWidth(),
                    render.getHeight()), new Rect(0, 0,
                    renderScaled.getWidth(), renderScaled.getHeight()), null);
            renderView.setBitmap(renderScaled);
            // The progress bar appears only if the render is still running after
            // MAX_BEFORE_PROGRESS ms, so fast renders show no spinner.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!setWallpaper.isEnabled()) {
                        renderProgress.setVisibility(View.VISIBLE);
                    }
                }
            }, MAX_BEFORE_PROGRESS);
        }
        // The painter draws into render; the buttons stay disabled until onComplete.
        painter.start(params, render);
        enableSetWallpaperButton(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cached bitmaps are reused only if both soft references still hold them; otherwise both
        // are dropped and repaint recreates them.
        if (renderCache != null && renderScaledCache != null) {
            render = renderCache.get();
            renderScaled = renderScaledCache.get();
            if (render == null || renderScaled == null) {
                render = renderScaled = null;
            }
        }
        // The references are cleared either way so the next pause stores fresh ones.
        renderCache = renderScaledCache = null;
        if (render == null) {
            repaint();
        } else {
            enableSetWallpaperButton(true);
            renderView.setBitmap(render);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running render before render is released below.
        if (painter != null) {
            painter.stop();
        }
        opWait.dismiss();
        // Moving the bitmaps into soft references lets the system reclaim them while the activity
        // is in the background.
        renderCache = new SoftReference<>(render);
        renderScaledCache = new SoftReference<>(renderScaled);
        render = renderScaled = null;
        // The preview stops pointing at render, leaving the soft reference as its only holder.
        renderView.setBitmap(null);
        cancelAllToasts();
    }

    @Override
    public void onComplete() {
        // Hides the spinner, shows the full render in place of the scaled placeholder and
        // re-enables the buttons that read it.
        renderProgress.setVisibility(ProgressBar.INVISIBLE);
        renderView.setBitmap(render);
        enableSetWallpaperButton(true);
    }

}
