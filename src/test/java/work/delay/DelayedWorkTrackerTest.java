/*
 * Schedules work specs by id through DelayedWorkTracker, which passes each spec that comes due to
 * a callback that collects it. Robolectric's main looper clock is then advanced. Scheduling "a"
 * again replaces its 1 s run with the 5 s one, cancelling "b" drops it, and cancelling the unknown
 * "x" changes nothing. After 2 s nothing has run; after 6 s in all, only the later "a" has run.
 */
package work.delay;

import static org.junit.Assert.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import work.model.WorkSpec;
import work.util.AlarmScheduler;

@RunWith(RobolectricTestRunner.class)
public class DelayedWorkTrackerTest {

  @Test
  public void rescheduleReplacesAndCancelDrops() {
    List<WorkSpec> run = new ArrayList<>();
    DelayedWorkTracker tracker = new DelayedWorkTracker(run::add, new AlarmScheduler());
    long now = System.currentTimeMillis();
    tracker.schedule(new WorkSpec("a", now + 1000));
    WorkSpec later = new WorkSpec("a", now + 5000);
    tracker.schedule(later);
    tracker.schedule(new WorkSpec("b", now + 1000));
    tracker.cancel("b");
    tracker.cancel("x");

    // idleMainLooper moves the looper's clock forward and runs the tasks that come due within that
    // time.
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    assertTrue(run.isEmpty());
    // 2 s plus 4 s reaches past the 5 s trigger of the later "a".
    ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals(List.of(later), run);
  }
}
