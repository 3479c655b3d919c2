// Stand-in for kotlin.coroutines.CoroutineContext and its Key (Kotlin stdlib), under an obfuscated name.
package g4;

public interface g_2 {
	interface Key<E> {
	}
}
