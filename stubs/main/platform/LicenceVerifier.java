// Stand-in for the app store's licence-check service (not available here). It always refuses:
// check answers 1, so the licence check stays in force and no key passes it.
package platform;

public class LicenceVerifier {

	public int check(final String appId) {
		return 1;
	}
}
