// Stand-in for kotlinx.coroutines.CoroutineExceptionHandler (kotlinx-coroutines-core), under its obfuscated
// name: e is its Key, u(context, error) is handleException.
package w4;

import g4.g_2;

public interface a0_2 {
	g_2.Key<a0_2> e = new g_2.Key<a0_2>() {};

	void u(g_2 context, Throwable error) throws ReflectiveOperationException;
}
