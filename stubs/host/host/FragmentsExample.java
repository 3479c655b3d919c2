// Example (host side): calls each bundled library fragment's job on input made here, under Robolectric,
// and prints what came back. main() runs it through JUnitCore.
package host;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import app.callback.ResultCallbackBi;
import app.errors.UncaughtHandlerWorkaround;
import app.ids.ThemeAttrs;
import app.unusedapprestrictions.IUnusedAppRestrictionsService;
import app.unusedapprestrictions.UnusedAppRestrictionsCallback;
import app.theme.ThemeOverlays;
import badge.BadgeDrawable;
import badge.BadgeState;
import badge.BadgeUtils;
import consent.ConsentSettings;
import consent.ConsentStatus;
import work.delay.DelayedWorkTracker;
import work.model.WorkSpec;
import work.util.AlarmScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FragmentsExample {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(FragmentsExample.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();

		View anchor = new View(ctx);
		anchor.layout(0, 0, 40, 20);
		BadgeDrawable badge = BadgeDrawable.create(ctx, new BadgeState.BadgeSavedState(Color.RED));
		BadgeUtils.attach(badge, anchor, null);
		System.out.println("badge: attached to overlay=" + (badge.getCallback() != null) + " bounds=" + badge.getBounds());
		BadgeUtils.detach(badge, anchor);
		System.out.println("badge: detached, still attached=" + (badge.getCallback() != null));
		FrameLayout parent = new FrameLayout(ctx);
		BadgeUtils.attach(badge, anchor, parent);
		System.out.println("badge: custom parent foreground is badge=" + (parent.getForeground() == badge));
		SparseArray<BadgeDrawable> badges = new SparseArray<>();
		badges.put(3, badge);
		badges.put(7, null);
		SparseArray<BadgeDrawable> restored = BadgeUtils.createBadgeDrawables(ctx, BadgeUtils.saveBadgeStates(badges));
		System.out.println("badge: restored keys " + restored.keyAt(0) + "," + restored.keyAt(1) + " values " + restored.valueAt(0) + "," + restored.valueAt(1));
		Rect r = new Rect();
		BadgeUtils.setRectCentered(r, 10.7f, 5f, 3f, 2f);
		System.out.println("badge: rect centred on (10.7,5) half 3x2 = " + r);

		Context themed = ThemeOverlays.createThemedContext(ctx, Robolectric.buildAttributeSet()
				.addAttribute(ThemeAttrs.themeOverlay, "@android:style/Theme.Material.Light").build(), 0, 0);
		System.out.println("theme: wrapped in " + themed.getClass().getName() + " theme "
				+ ctx.getResources().getResourceName(((androidx.appcompat.view.ContextThemeWrapper) themed).getThemeResId()));

		ConsentSettings settings = new ConsentSettings.ConsentSettingsBuilder(ctx).build();
		ConsentStatus status = new ConsentStatus.ConsentStatusBuilder().build();
		System.out.println("consent: settings enabled=" + settings.getEnabled() + " count=" + settings.getCount()
				+ "; status canRequestAds=" + status.getCanRequestAds() + " message=" + status.getMessage() + " settings=" + status.getSettings());

		long now = System.currentTimeMillis(), start = SystemClock.uptimeMillis();
		DelayedWorkTracker tracker = new DelayedWorkTracker(spec -> System.out.println("work: processed " + spec.id
				+ " (trigger +" + (spec.getTriggerTime() - now) + " ms) at looper time +" + (SystemClock.uptimeMillis() - start) + " ms"),
				new AlarmScheduler());
		tracker.schedule(new WorkSpec("a", now + 1000));
		tracker.schedule(new WorkSpec("a", now + 3000));
		tracker.schedule(new WorkSpec("b", now + 2000));
		tracker.cancel("b");
		System.out.println("work: scheduled a (1 s, then replaced by 3 s) and b (2 s, cancelled); waiting 4 s of looper time");
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

		System.out.println("errors: dispatcher base is a MainCoroutineDispatcher and a Delay: "
				+ (kotlinx.coroutines.MainCoroutineDispatcher.class.isAssignableFrom(app.errors.BaseErrorHandler.class)
				&& kotlinx.coroutines.Delay.class.isAssignableFrom(app.errors.BaseErrorHandler.class)));
		new UncaughtHandlerWorkaround().handleException(null, new RuntimeException("example"));
		System.out.println("errors: pre-handler forwarding returned (sdk " + android.os.Build.VERSION.SDK_INT + ": no-op)");

		IUnusedAppRestrictionsService.UnusedAppRestrictionsStub service = new IUnusedAppRestrictionsService.UnusedAppRestrictionsStub() {
			@Override
			public void queryUnusedAppRestrictions(UnusedAppRestrictionsCallback callback) {
				System.out.println("restrictions: query received, callback binder " + callback.asBinder());
			}
		};
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		data.writeInterfaceToken(IUnusedAppRestrictionsService.DESCRIPTOR);
		data.writeStrongBinder(new Binder());
		System.out.println("restrictions: transaction 1 handled=" + service.transact(1, data, reply, 0));
		System.out.println("restrictions: interface transaction handled=" + service.transact(Binder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0)
				+ " descriptor=" + reply.readString());

		ResultCallbackBi<Integer, Integer, Integer> add = (a, b) -> a + b;
		System.out.println("callback: add.apply(2, 3) = " + add.apply(2, 3));
	}
}
