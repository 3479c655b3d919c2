/*
 * An abstract coroutine main dispatcher that also supports delays; subclasses reach its private
 * no-argument constructor only through the public marker-taking one.
 */
package app.errors;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class BaseErrorHandler extends MainCoroutineDispatcher implements Delay {

	private BaseErrorHandler() {}

	// The argument is not used; this only delegates to the private constructor.
	public BaseErrorHandler(DefaultConstructorMarker marker) {
		this();
	}

}
