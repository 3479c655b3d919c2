// Stand-in for the game-services sign-in (not available here). Signing in always fails with
// error code ERROR_CODE; signing out sets the status back to 0.
package platform;

import session.GameSettings;

public class SignInService {

	public static final int ERROR_CODE = 1;

	// Main-handler message 11.
	public void signIn(final GameSettings settings) {
		settings.setLoginError(ERROR_CODE);
		settings.setLoginStatus(2);
	}

	// Main-handler message 12.
	public void signOut(final GameSettings settings) {
		settings.setLoginStatus(0);
	}
}
