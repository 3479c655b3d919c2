/*
 * Turns asset paths into Strings or JSONObjects. readText opens the file through the AssetSource's
 * AssetManager, copies it in 4096-byte chunks and decodes the result as UTF-8, and loadJson parses
 * that text. Every failure to open, read or parse surfaces as an AssetNotFoundException carrying
 * the path.
 */
package assets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads text and JSON files from the app's assets, decoded as UTF-8.
 */
public class AssetLoader {
    private final AssetSource source;

    public AssetLoader(AssetSource source) {
        this.source = source;
    }

    public String readText(String path) throws AssetNotFoundException {
        try (InputStream in = source.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at end of stream, and a short read writes just its n bytes, so
            // chunk sizes never corrupt the copy.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new AssetNotFoundException(path, e);
        }
    }

    // Parse errors are reported as AssetNotFoundException too, the one exception callers catch.
    public JSONObject loadJson(String path) throws AssetNotFoundException {
        String text = readText(path);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssetNotFoundException(path, e);
        }
    }
}
