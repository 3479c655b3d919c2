// Stand-in for kotlinx.coroutines.Delay (kotlinx-coroutines-core), under its obfuscated name.
package w4;

public interface l0_2 {
}
