package app.callback;

import kotlin.Function;

/*
 * A callback that accepts two values and returns a result
 */
public interface ResultCallbackBi<P1, P2, R> extends Function<R> {
    /** Invokes the callback with two input values
     *
     * @param arg1 the first value to pass to the callback
     * @param arg2 the second value to pass to the callback
     *
     */
    R apply(P1 arg1, P2 arg2);
}
