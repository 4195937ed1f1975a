/*
 * Serves a copy of the gallery file from a local server process, opens the gallery page, and
 * checks the listing, the editor launch and refresh. Each test gets its own copy with an extra
 * line lacking a colon, so the served content can be appended to mid-test. The server is killed
 * after each test, and in the refresh test also mid-test, to force a failed download.
 */
package com.brilavio.brashpad.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.brilavio.brashpad.AppTestSupport;
import com.brilavio.brashpad.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private File served;
  private List<String> lines;
  private Process server;
  private BrashpadActivity activity;
  private GridView grid;

  @Before
  public void openGallery() throws Exception {
    // A copy of the stand-in's gallery, so a test can change what it serves, and a line without
    // a colon, which lists nothing.
    served = tmp.newFile();
    // Resolved against the working directory.
    lines = Files.readAllLines(Paths.get("stubs/gallery/gallery.txt"));
    Files.write(served.toPath(), lines);
    Files.write(served.toPath(), Collections.singletonList("no colon"), StandardOpenOption.APPEND);
    server = AppTestSupport.startGalleryServer(app, served.getPath());
    activity = BrashpadActivityTest.launch();
    activity.getSupportActionBar().setSelectedNavigationItem(1);
    // The grid is found by id inside the gallery fragment's view, unlike the painters page, whose
    // root view is the grid.
    grid = (GridView) activity.getFragmentManager().findFragmentByTag("gallery").getView()
        .findViewById(R.id.painters_grid);
  }

  @After
  public void stopServer() throws InterruptedException {
    // The next test's server takes the same port.
    server.destroy();
    // waitFor blocks until the process has exited, so its port is free before the next setup
    // starts a server.
    server.waitFor();
  }

  @Test
  public void listsTheDownloadedPaintingsAndOpensOne() throws Exception {
    // Every line but the one naming an unknown painter.
    AppTestSupport.idleUntil(() -> grid.getAdapter().getCount() == lines.size() - 1);
    AppTestSupport.idleUntil(() -> AppTestSupport.previewsShown(grid));

    grid.performItemClick(grid.getChildAt(0), 0, 0);
    Intent editor = shadowOf(activity).getNextStartedActivity();
    assertEquals(WallpaperActivity.class.getName(), editor.getComponent().getClassName());
    // A limit of 2 splits only at the first colon, so params containing colons stay whole.
    String[] first = lines.get(0).split(":", 2);
    assertEquals(first[0], editor.getStringExtra("painter"));
    assertEquals(first[1], editor.getStringExtra("params"));
  }

  @Test
  public void refreshDownloadsAgainAndFallsBackToTheKeptCopy() throws Exception {
    AppTestSupport.idleUntil(() -> grid.getAdapter().getCount() == lines.size() - 1);
    // Appending a copy of the first line makes the served list one longer, and the later count
    // shows that duplicates are listed.
    Files.write(served.toPath(), lines.subList(0, 1), StandardOpenOption.APPEND);
    shadowOf(activity).clickMenuItem(R.id.refresh);
    AppTestSupport.idleUntil(() -> grid.getAdapter().getCount() == lines.size());

    server.destroy();
    server.waitFor();
    shadowOf(activity).clickMenuItem(R.id.refresh);
    View progress = activity.findViewById(R.id.loading_progress);
    AppTestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
    assertEquals(app.getString(R.string.downloading_gallery_failed),
        ShadowToast.getTextOfLatestToast());
    // After the failed download, the grid still shows the list from the last good refresh.
    assertEquals(lines.size(), grid.getAdapter().getCount());
  }
}
