// Stand-in for the UMP SDK's constructor marker of ConsentRequestParameters (an internal marker class).
package consent;

public final class ConsentStatusToken {
  private ConsentStatusToken() {}
}
