// Stand-in for kotlin.Function<R> (Kotlin stdlib): the marker supertype of function objects.
package app.base;

public interface Callback<R> {
}
