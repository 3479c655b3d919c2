package app.errors;

import android.os.Build;

import g4.a_2;
import g4.g_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import w4.a0_2;

public final class UncaughtHandlerWorkaround extends a_2 implements a0_2 {

	// Holds this until the reflective lookup has run, then the method or null.
	private volatile Object preHandler = this;

	public UncaughtHandlerWorkaround() {
		super(a0_2.e);
	}

	private final Method getPreHandler() {
		Object preHandler = this.preHandler;
		if (preHandler != this) return (Method) preHandler;
		Method m;
		try {
			m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
			m = (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) ? m : null;
		} catch (Throwable error) {
			m = null;
		}
		this.preHandler = m;
		return m;
	}

	// Forwards the exception to the thread's pre-handler on API levels 26 and 27.
	@Override
	public void u(g_2 context, Throwable error) throws IllegalAccessException, InvocationTargetException {
		if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28) return;
		Method m = this.getPreHandler();
		Object preHandler = m != null ? m.invoke(null) : null;
		Thread.UncaughtExceptionHandler handler = preHandler instanceof Thread.UncaughtExceptionHandler
			? (Thread.UncaughtExceptionHandler) preHandler : null;
		if (handler != null) {
			Thread currentThread = Thread.currentThread();
			handler.uncaughtException(currentThread, error);
		}
	}

}
