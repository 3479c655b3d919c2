package work.delay;

import java.util.HashMap;
import java.util.Map;

import work.model.WorkSpec;
import work.util.AlarmScheduler;
import work.util.Logger;

public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Processor processor;
    private final AlarmScheduler alarmScheduler;

    /**
     * Holds at most one pending runnable per work spec id.
     */
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(
            Processor processor,
            AlarmScheduler alarmScheduler) {
        this.processor = processor;
        this.alarmScheduler = alarmScheduler;
        runnables = new HashMap<>();
    }

    /**
     * Schedules work for after the specified amount of time has elapsed.
     *
     * @param workSpec The {@link WorkSpec} to be scheduled
     */
    public void schedule(final WorkSpec workSpec) {
        // Rescheduling the same id replaces the earlier runnable, so only the latest schedule
        // fires.
        Runnable existing = runnables.remove(workSpec.id);
        if (existing != null) {
            alarmScheduler.cancel(existing);
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                processor.process(workSpec);
            }
        };

        runnables.put(workSpec.id, runnable);

        long now = System.currentTimeMillis();
        // This is a delay from now, not an absolute time: trigger 10000 with now 7000 gives 3000.
        // A trigger time already past gives zero or less.
        long triggerAtMillis =
                workSpec.getTriggerTime() - now;
        alarmScheduler.schedule(triggerAtMillis, runnable);
    }

    /**
     * Cancels work that has been scheduled to run.
     *
     * @param workSpecId The work specification id string to cancel
     */
    public void cancel(String workSpecId) {
        // An id that was never scheduled, or was already cancelled, is ignored.
        Runnable existing = runnables.remove(workSpecId);
        if (existing != null) {
            alarmScheduler.cancel(existing);
        }
    }

}
