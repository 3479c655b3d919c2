// Stand-in for the UMP SDK's constructor marker of ConsentDebugSettings (an internal marker class).
package consent;

public final class ConsentSettingsToken {
  private ConsentSettingsToken() {}
}
