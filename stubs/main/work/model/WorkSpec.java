// Stand-in for androidx.work.impl.model.WorkSpec (WorkManager): a unit of work with an id and the
// absolute time (ms) at which it may next run (calculateNextRunTime).
package work.model;

public class WorkSpec {
    public final String id;
    private final long triggerTime;

    public WorkSpec(String id, long triggerTime) {
        this.id = id;
        this.triggerTime = triggerTime;
    }

    public long getTriggerTime() {
        return triggerTime;
    }
}
