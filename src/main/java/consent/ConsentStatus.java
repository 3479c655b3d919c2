/*
 * Immutable consent result made by a builder. The constructor copies the builder's ad permission,
 * message and settings through package-private static accessors, so nothing outside the package
 * can reach the builder's fields. After construction the status no longer depends on the builder.
 */
package consent;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

public class ConsentStatus {

  /**
   * Builds {@link ConsentStatus} objects.
   */
  public static final class ConsentStatusBuilder {
    private boolean canRequestAds;
    private String message;
    private ConsentSettings settings;

    static ConsentSettings getSettings(ConsentStatusBuilder builder) {
      return builder.settings;
    }

    static String getMessage(ConsentStatusBuilder builder) {
      return builder.message;
    }

    static boolean getCanRequestAds(ConsentStatusBuilder builder) {
      return builder.canRequestAds;
    }
    
    @RecentlyNonNull
    public ConsentStatus build() {
      return new ConsentStatus(this, null);
    }
  }

  private final boolean canRequestAds;
  private final String message;
  private final ConsentSettings settings;

  ConsentStatus(ConsentStatusBuilder builder, ConsentStatusToken token) {
    this.canRequestAds = ConsentStatusBuilder.getCanRequestAds(builder);
    this.message = ConsentStatusBuilder.getMessage(builder);
    this.settings = ConsentStatusBuilder.getSettings(builder);
  }

  /**
   * Null when the builder was given no settings.
   */
  @RecentlyNullable
  public ConsentSettings getSettings() {
    return this.settings;
  }

  public boolean getCanRequestAds() {
    return this.canRequestAds;
  }

  /**
   * Null when the builder was given no message.
   */
  @RecentlyNullable
  public final String getMessage() {
    return this.message;
  }
}
