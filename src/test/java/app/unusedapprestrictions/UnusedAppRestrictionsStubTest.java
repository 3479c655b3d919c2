/*
 * Drives a Binder stub directly through transact. Code 1 with an interface token and a callback
 * binder must reach queryUnusedAppRestrictions exactly once, and INTERFACE_TRANSACTION must answer
 * with the descriptor.
 */
package app.unusedapprestrictions;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnusedAppRestrictionsStubTest {

  @Test
  public void answersQueryAndInterfaceTransactions() throws Exception {
    List<UnusedAppRestrictionsCallback> calls = new ArrayList<>();
    IUnusedAppRestrictionsService.UnusedAppRestrictionsStub stub =
        new IUnusedAppRestrictionsService.UnusedAppRestrictionsStub() {
          @Override
          public void queryUnusedAppRestrictions(UnusedAppRestrictionsCallback callback) {
            calls.add(callback);
          }
        };
    Binder callbackBinder = new Binder();
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(IUnusedAppRestrictionsService.DESCRIPTOR);
    data.writeStrongBinder(callbackBinder);
    // Rewinds the parcel so the stub reads the token and the binder from the start.
    data.setDataPosition(0);
    assertTrue(stub.transact(1, data, reply, 0));
    assertEquals(1, calls.size());
    // The callback given to the override must wrap the very binder that was written into the
    // parcel.
    assertSame(callbackBinder, calls.get(0).asBinder());

    Parcel empty = Parcel.obtain();
    assertTrue(stub.transact(Binder.INTERFACE_TRANSACTION, empty, reply, 0));
    // reply is shared with the first call, so reading the descriptor from position 0 expects that
    // call to have left reply empty.
    reply.setDataPosition(0);
    assertEquals(IUnusedAppRestrictionsService.DESCRIPTOR, reply.readString());
  }
}
