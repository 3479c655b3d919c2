/*
 * A Binder interface for asking a service about unused-app restrictions. The nested stub receives
 * transactions and checks the interface descriptor. For code 1 it turns the incoming binder into a
 * callback and passes it to queryUnusedAppRestrictions, which subclasses supply.
 */
package app.unusedapprestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUnusedAppRestrictionsService extends IInterface {
	
	abstract class UnusedAppRestrictionsStub extends Binder implements IUnusedAppRestrictionsService {
		
		public UnusedAppRestrictionsStub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			final String DESCRIPTOR = IUnusedAppRestrictionsService.DESCRIPTOR;
			// Codes 1 to 0xFFFFFF are user transactions, and their parcels must begin with this
			// descriptor token.
			if (code >= 1 && code <= 0xFFFFFF) data.enforceInterface(DESCRIPTOR);
			// This code is the standard interface query, which lies outside the checked range, so
			// it is answered with the descriptor and no arguments are read.
			if (code == 1598968902) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			switch (code) {
			case 1: {
				UnusedAppRestrictionsCallback callback = UnusedAppRestrictionsCallback.CallbackStub.asInterface(data.readStrongBinder());
				this.queryUnusedAppRestrictions(callback);
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
	}
	
	public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');
	
	void queryUnusedAppRestrictions(UnusedAppRestrictionsCallback callback);
	
}
