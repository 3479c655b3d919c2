// Stand-in for kotlinx.coroutines.MainCoroutineDispatcher (kotlinx-coroutines-core), under its obfuscated name.
package w4;

public abstract class n1_2 {
}
