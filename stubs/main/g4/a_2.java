// Stand-in for kotlin.coroutines.AbstractCoroutineContextElement (Kotlin stdlib), under an obfuscated name.
package g4;

public abstract class a_2 {
	public final g_2.Key<?> key;

	protected a_2(g_2.Key<?> key) {
		this.key = key;
	}
}
