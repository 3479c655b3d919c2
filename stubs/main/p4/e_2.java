// Stand-in for kotlin.jvm.internal.DefaultConstructorMarker (Kotlin stdlib), under its obfuscated name.
package p4;

public final class e_2 {
	private e_2() {}
}
