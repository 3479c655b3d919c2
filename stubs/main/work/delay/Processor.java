// Stand-in for the scheduler that WorkManager's DelayedWorkTracker hands due work to
// (androidx.work.impl.Scheduler); the tracker's caller supplies it.
package work.delay;

import work.model.WorkSpec;

public interface Processor {
    void process(WorkSpec workSpec);
}
