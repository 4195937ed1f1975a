/*
 * Checks the restart and stop logic of WallpaperPainter with a subclass whose paint records the n
 * param and then blocks until interrupted. Runs are observed through the recorded list and through
 * a completion counter registered as the listener.
 */
package com.brilavio.brashpad.painter;

import static com.brilavio.brashpad.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPainterTest {
  /**
   * Filled by paint while the test polls it, so both fields use thread-safe types.
   */
  final List<String> painted = new CopyOnWriteArrayList<>();
  final AtomicInteger completed = new AtomicInteger();
  final WallpaperPainter painter = new WallpaperPainter(RuntimeEnvironment.getApplication()) {
    @Override
    public void paint(WallpaperParams p, Bitmap b) throws InterruptedException {
      painted.add(p.get("n"));
      Thread.sleep(60000); // until interrupted
    }
  };

  { painter.setOnCompleteListener(completed::incrementAndGet); }

  void start(String blob) {
    // No bitmap is given; the overriding paint never touches it.
    painter.start(new WallpaperParams(blob), null);
  }

  @Test
  public void startWhileRunningRestartsWithNewestParams() throws Exception {
    start("n=1");
    idleUntil(() -> painted.size() == 1);
    start("n=2");
    // n=2 is replaced by n=3 before the first run stops, so only the newest params run next.
    start("n=3");
    idleUntil(() -> painted.size() == 2);
    assertEquals(Arrays.asList("1", "3"), painted);
    assertEquals(0, completed.get()); // a restart is not a completion
    painter.stop();
  }

  @Test
  public void stopDropsPendingRestartAndCompletes() throws Exception {
    start("n=1");
    idleUntil(() -> painted.size() == 1);
    start("n=2");
    painter.stop();
    idleUntil(() -> completed.get() > 0 || painted.size() > 1);
    assertEquals(Arrays.asList("1"), painted);
    assertEquals(1, completed.get());
  }
}
