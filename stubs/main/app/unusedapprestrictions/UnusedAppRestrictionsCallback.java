// Stand-in for androidx.core's AIDL callback IUnusedAppRestrictionsBackportCallback and its Stub: a
// binder turns into the local callback it carries, or into a callback that only holds the binder.
package app.unusedapprestrictions;

import android.os.IBinder;
import android.os.IInterface;

public interface UnusedAppRestrictionsCallback extends IInterface {

	String DESCRIPTOR = "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback";

	abstract class CallbackStub {
		public static UnusedAppRestrictionsCallback asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof UnusedAppRestrictionsCallback) return (UnusedAppRestrictionsCallback) local;
			return () -> binder;
		}
	}
}
