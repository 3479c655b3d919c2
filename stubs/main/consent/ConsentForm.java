// Stand-in for com.google.android.ump.ConsentForm (Google User Messaging Platform SDK); no member is called.
package consent;

public interface ConsentForm {
}
