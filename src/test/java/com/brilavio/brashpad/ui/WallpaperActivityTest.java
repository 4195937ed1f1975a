/*
 * Robolectric tests that launch WallpaperActivity with a painter name and an optional params
 * string as extras, wait for its render, then drive the params menu through the tagged buttons it
 * builds. Results are read back from the activity's private preferences, from the link the share
 * dialog sends, and from toasts, started activities and written files. Each test calls open first,
 * because every helper reads the activity that open sets.
 */
package com.brilavio.brashpad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilavio.brashpad.AppTestSupport;
import com.brilavio.brashpad.R;
import com.brilavio.brashpad.Utils;
import com.brilavio.brashpad.painter.WallpaperParams;
import com.brilavio.brashpad.ui.layout.StackLayout;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private WallpaperActivity activity;

  /**
   * Adds the params extra only when params is non-null, so null lets the activity fall back to
   * saved or default params; setup() runs create, start and resume before the render is awaited.
   */
  private void open(String painter, String params) throws Exception {
    Intent intent = new Intent(app, WallpaperActivity.class).putExtra("painter", painter);
    if (params != null) {
      intent.putExtra("params", params);
    }
    activity = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
    awaitRender();
  }

  /**
   * The set-wallpaper button is disabled while a render runs (the second test sees this right
   * after a change), so its enabled state serves as the render-done signal.
   */
  private void awaitRender() throws InterruptedException {
    View set = activity.findViewById(R.id.set_wallpaper);
    AppTestSupport.idleUntil(set::isEnabled);
  }

  /**
   * Parses the string stored under "params_" plus the painter name, e.g. "params_Shirin".
   */
  private WallpaperParams saved(String painter) {
    return new WallpaperParams(activity.getPreferences(Context.MODE_PRIVATE)
        .getString("params_" + painter, null));
  }

  /**
   * Pre-order depth-first search that returns the first match, or null; views that are not
   * ViewGroups fail the loop test at once. Visibility is not checked, so hidden StackLayout pages
   * are searched too.
   */
  private static View find(View view, Predicate<View> match) {
    if (match.test(view)) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), match);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Taps the button of a menu entry: a submenu (action null) or an action with this name. */
  private void tap(String name, String action) {
    // Only id-less views tagged with a MenuItem of this name match; a null action needs a Menu
    // tag, and any other action needs an Action with that action string. With no match,
    // performClick on null throws and the test fails.
    View button = find(activity.findViewById(R.id.params_view), v -> {
      Object tag = v.getTag();
      return v.getId() == View.NO_ID && tag instanceof ParamsUiTree.MenuItem
          && name.equals(((ParamsUiTree.MenuItem) tag).name)
          && (action == null ? tag instanceof ParamsUiTree.Menu
              : tag instanceof ParamsUiTree.Action
                  && action.equals(((ParamsUiTree.Action) tag).action));
    });
    assertTrue(button.performClick());
  }

  private View activePage() {
    return ((StackLayout) activity.findViewById(R.id.params_view)).getActiveView();
  }

  /**
   * Sends one ACTION_DOWN with no UP after it; the tests read saved values right afterwards, so
   * the views must act on the down alone.
   */
  private static void touch(View view, float x, float y) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
  }

  /** The text that the share dialog sends. */
  private String shared() {
    // The share button in the dialog must start an ACTION_SEND intent, which is taken off
    // Robolectric's queue here.
    activity.findViewById(R.id.share_wallpaper).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.findViewById(R.id.share).performClick();
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void everyPainterOpensWithItsDefaultsAndShowsItsRender() throws Exception {
    // Each painter's defaults resource is found by name, e.g. "Shirin" gives
    // def_painter_params_shirin; if it is missing, getString(0) throws. The link must carry
    // exactly the defaults' blob.
    for (String painter : app.getResources().getStringArray(R.array.painters)) {
      open(painter, null);
      int defaults = app.getResources().getIdentifier(
          "def_painter_params_" + painter.toLowerCase(), "string", app.getPackageName());
      assertEquals("brashpad://" + painter + ".pnt/"
          + new WallpaperParams(app.getString(defaults)).toBlob(), shared());
      // The preview is drawn into a bitmap of its own size, and its right-edge pixel half way down
      // must be fully opaque.
      View preview = activity.findViewById(R.id.render_view);
      Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(),
          Bitmap.Config.ARGB_8888);
      preview.draw(new android.graphics.Canvas(shown));
      assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() - 1, shown.getHeight() / 2)));
    }
  }

  @Test
  public void paramsComeFromTheExtraElseTheSavedOnesAndChangesAreSaved() throws Exception {
    open("Frontline", "color_1=-65536,mode=radial");
    assertEquals("brashpad://Frontline.pnt/color_1=-65536,mode=radial", shared());
    // set: a root entry; the linear submenu's own gen keeps the last linear mode painted.
    tap("mode", "set");
    // The set entry saves mode "plain" at once and disables the set button while it re-renders, so
    // awaitRender comes before the next tap.
    assertFalse(activity.findViewById(R.id.set_wallpaper).isEnabled());
    assertEquals("plain", saved("Frontline").get("mode"));
    awaitRender();
    tap("linear", null);
    assertEquals("backdiag", saved("Frontline").get("mode"));
    View linearPage = activePage();
    linearPage.findViewById(R.id.rep_go_back).performClick();
    assertEquals(activity.findViewById(R.id.root_menu), activePage());

    open("Frontline", null);
    assertEquals("brashpad://Frontline.pnt/" + saved("Frontline").toBlob(), shared());
  }

  @Test
  public void listIntColorAndGenEntriesEditTheParams() throws Exception {
    open("Shirin", null);
    WallpaperParams before = new WallpaperParams(app.getString(R.string.def_painter_params_shirin));
    tap("shapes", null);
    View shapes = activePage();
    // Each choice view is tagged with a Pair of the list action and an argument index, so
    // choice.first.args.get(choice.second) is that choice's value; the "f-hexagon" one is clicked.
    tap("shape", "list");
    ViewGroup choices = (ViewGroup) activity.findViewById(R.id.action_list_choices);
    for (int i = 0; i < choices.getChildCount(); i++) {
      Pair<ParamsUiTree.Action, Integer> choice =
          (Pair<ParamsUiTree.Action, Integer>) choices.getChildAt(i).getTag();
      if ("f-hexagon".equals(choice.first.args.get(choice.second))) {
        choices.getChildAt(i).performClick();
      }
    }
    assertEquals("f-hexagon", saved("Shirin").get("shape"));
    activity.findViewById(R.id.action_list_go_back).performClick();
    assertEquals(shapes, activePage());

    tap("size", "int");
    Slider slider = (Slider) activity.findViewById(R.id.action_slider_slider);
    // The slider's width is zero until layout runs, hence the idle loop; a touch on its last pixel
    // column stores size 200.
    AppTestSupport.idleUntil(() -> slider.getWidth() > 0);
    touch(slider, slider.getWidth() - 1, 1);
    assertEquals(200, saved("Shirin").getInt("size"));

    tap("color_2", "color");
    HVView hv = (HVView) activity.findViewById(R.id.action_color_hv);
    AppTestSupport.idleUntil(() -> hv.getWidth() > 0);
    touch(hv, hv.getWidth() / 2f, hv.getHeight() / 2f);
    assertEquals(Color.HSVToColor(new float[] {hv.getH(), hv.getS(), hv.getV()}),
        saved("Shirin").getInt("color_2"));
    SView sv = (SView) activity.findViewById(R.id.action_color_s);
    // A touch on the S strip changes only saturation: the stored colour takes S from the strip,
    // and the square's S is set to match it exactly.
    touch(sv, sv.getWidth() / 4f, 1);
    assertEquals(Color.HSVToColor(new float[] {hv.getH(), sv.getS(), hv.getV()}),
        saved("Shirin").getInt("color_2"));
    assertEquals(sv.getS(), hv.getS(), 0);

    // calm tiles in cross rows read the background and three palette colours.
    tap("color_reverse", "gen");
    // Against the defaults, color_reverse swaps color_1 and color_4 and keeps color_5.
    assertEquals(before.getInt("color_4"), saved("Shirin").getInt("color_1"));
    assertEquals(before.getInt("color_1"), saved("Shirin").getInt("color_4"));
    assertEquals(before.getInt("color_5"), saved("Shirin").getInt("color_5"));
  }

  private void pressBack() {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void backWalksUpTheMenusThenLeavesOnASecondPress() throws Exception {
    open("Hazie", null);
    // The first press must come 2 s after boot, as it does on a device.
    SystemClock.sleep(3000);
    tap("lines", null);
    View lines = activePage();
    tap("stroke", "int");
    // From an action page, back returns to its submenu and then to the root; at the root, one
    // press only shows the back_again_to_exit toast and the next press finishes the activity.
    pressBack();
    assertEquals(lines, activePage());
    pressBack();
    assertEquals(activity.findViewById(R.id.root_menu), activePage());
    pressBack();
    assertEquals(app.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    pressBack();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aLongPressShowsTheDescriptionAndHidesTheReminderForGood() throws Exception {
    open("Glitch", null);
    View reminder = activity.findViewById(R.id.cheat_sheet_reminder);
    assertEquals(View.VISIBLE, reminder.getVisibility());
    View colors = find(activity.findViewById(R.id.root_menu_subs),
        v -> v.getTag() instanceof ParamsUiTree.Menu);
    assertTrue(colors.performLongClick());
    assertEquals(colors.getContentDescription(), ShadowToast.getTextOfLatestToast());
    // The reminder hides only after later main-thread work; a new activity then starts with it
    // gone, so the hidden state is kept across launches.
    AppTestSupport.idleUntil(() -> reminder.getVisibility() == View.GONE);
    open("Glitch", null);
    assertEquals(View.GONE, activity.findViewById(R.id.cheat_sheet_reminder).getVisibility());
  }

  @Test
  public void setWallpaperCropsTheRenderThenSetsIt() throws Exception {
    open("Zero", null);
    // Two runs: the crop screen first returns without writing its output, then returns with a copy
    // of the input as output.
    for (boolean cropped : new boolean[] {false, true}) {
      activity.findViewById(R.id.set_wallpaper).performClick();
      // The crop activity starts asynchronously, so the test idles until an intent is queued.
      AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
      Intent crop = shadowOf(activity).getNextStartedActivity();
      assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
      File in = new File(crop.getData().getPath());
      File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
      // The crop screen writes its result; without one, setting fails.
      if (cropped) {
        Files.copy(in.toPath(), out.toPath());
      }
      shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
      AppTestSupport.idleUntil(() -> !in.exists());
      assertFalse(out.exists());
    }
    // Only the uncropped run shows a toast, the failure one; the cropped run sets the system
    // wallpaper, whose top-left pixel is red from the Zero render.
    assertEquals(app.getString(R.string.setting_wallpaper_failed),
        ShadowToast.getTextOfLatestToast());
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(Color.RED, shadowOf(WallpaperManager.getInstance(app))
        .getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
  }

  @Test
  public void saveWritesAPngOrSaysThatStorageIsMissing() throws Exception {
    open("Zero", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    activity.findViewById(R.id.save_wallpaper).performClick();
    assertEquals(app.getString(R.string.storage_not_available),
        ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    activity.findViewById(R.id.save_wallpaper).performClick();
    // Once storage is mounted, saving runs until the saving_done toast; the Brashpad folder on
    // external storage then holds exactly one file, which decodes to a bitmap with a red top-left
    // pixel.
    AppTestSupport.idleUntil(() -> app.getString(R.string.saving_done)
        .equals(ShadowToast.getTextOfLatestToast()));
    File[] saved = new File(Environment.getExternalStorageDirectory(), "Brashpad").listFiles();
    assertEquals(1, saved.length);
    Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
    assertNotNull(png);
    assertEquals(Color.RED, png.getPixel(0, 0));
  }

  @Test
  public void everyMenuTreeParsesAndNamesExistingIconsAndDescriptions() throws Exception {
    // Each painter's menu is read from the raw resource uidef_ plus the lower-cased name, e.g.
    // uidef_shirin.
    for (String painter : app.getResources().getStringArray(R.array.painters)) {
      ParamsUiTree tree = new ParamsUiTree();
      tree.load(new BufferedReader(new InputStreamReader(app.getResources().openRawResource(
          app.getResources().getIdentifier("uidef_" + painter.toLowerCase(), "raw",
              app.getPackageName())))));
      checkResources(tree.root);
    }
  }

  /**
   * Recursively resolves each item's icon (uicon_%s, drawable) and description (uidesc_%s, string)
   * through Utils.toResId; the results are discarded, so only the lookups are exercised.
   */
  private void checkResources(ParamsUiTree.Menu menu) {
    for (ParamsUiTree.MenuItem item : menu.subs) {
      Utils.toResId(app, "uicon_%s", item.icon, "drawable");
      Utils.toResId(app, "uidesc_%s", item.desc, "string");
      if (item instanceof ParamsUiTree.Menu) {
        checkResources((ParamsUiTree.Menu) item);
      } else {
        ParamsUiTree.Action action = (ParamsUiTree.Action) item;
        // Only list actions have per-argument icons and descriptions, which are read at the same
        // indices as args.
        for (int i = 0; i < action.args.size() && "list".equals(action.action); i++) {
          Utils.toResId(app, "uicon_%s", action.argIcons.get(i), "drawable");
          Utils.toResId(app, "uidesc_%s", action.argDescs.get(i), "string");
        }
      }
    }
  }
}
