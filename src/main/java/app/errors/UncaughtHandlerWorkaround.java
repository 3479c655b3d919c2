/*
 * A coroutine exception handler that, on Android API levels 26 and 27 only, hands coroutine
 * failures and the current thread to the uncaught-exception pre-handler returned by a static
 * getter on Thread. The getter is found by reflection and cached in a volatile field, a failed
 * lookup included. Concurrent first calls may each do the lookup, but they all store the same
 * result.
 */
package app.errors;

import android.os.Build;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class UncaughtHandlerWorkaround extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

	// Holds this until the reflective lookup has run, then the method or null.
	private volatile Object preHandler = this;

	public UncaughtHandlerWorkaround() {
		super(CoroutineExceptionHandler.Key);
	}

	private final Method getPreHandler() {
		Object preHandler = this.preHandler;
		// The instance itself marks the unresolved state, so a cached null from a failed lookup is
		// not retried.
		if (preHandler != this) return (Method) preHandler;
		Method m;
		try {
			m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
			// The invoke(null) call in handleException needs a static method, so any other match
			// is discarded here.
			m = (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) ? m : null;
		} catch (Throwable error) {
			m = null;
		}
		this.preHandler = m;
		return m;
	}

	// Forwards the exception to the thread's pre-handler on API levels 26 and 27.
	@Override
	public void handleException(CoroutineContext context, Throwable error) {
		if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28) return;
		Method m = this.getPreHandler();
		Object preHandler;
		try {
			preHandler = m != null ? m.invoke(null) : null;
		} catch (ReflectiveOperationException e) {
			throw new UndeclaredThrowableException(e);
		}
		Thread.UncaughtExceptionHandler handler = preHandler instanceof Thread.UncaughtExceptionHandler
			? (Thread.UncaughtExceptionHandler) preHandler : null;
		if (handler != null) {
			Thread currentThread = Thread.currentThread();
			handler.uncaughtException(currentThread, error);
		}
	}

}
