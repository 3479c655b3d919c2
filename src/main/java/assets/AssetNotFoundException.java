/*
 * Checked exception whose message is the failed asset path, with the underlying error kept as its
 * cause.
 */
package assets;

/**
 * An asset file that is missing, unreadable or, for JSON, not valid.
 */
public class AssetNotFoundException extends Exception {
    public AssetNotFoundException(String path, Throwable cause) {
        super(path, cause);
    }
}
