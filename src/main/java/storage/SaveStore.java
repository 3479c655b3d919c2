/*
 * Reads and writes two UTF-8 JSON text files in one folder. read() parses the campaign file,
 * write() replaces its whole content, delete() removes it and isLocked() reports that it is
 * missing. saveBattle writes the battle file and reports a failure only as a printed stack trace.
 */
package storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline campaign save: campaign.json in the app's files folder, with the JSON of the last
 * fresh battle beside it in battle.json.
 */
public class SaveStore {
    private final File file;
    private final File battleFile;

    public SaveStore(File dir) {
        this.file = new File(dir, "campaign.json");
        this.battleFile = new File(dir, "battle.json");
    }

    // Null when there is no save, or when it cannot be read as JSON.
    public JSONObject read() {
        if (!file.exists()) {
            return null;
        }
        // Gathers the whole file in 4096-byte chunks before decoding, so a multi-byte character
        // split across two chunks still decodes correctly.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // An empty file, or text that is not a JSON object, throws JSONException and gives
            // null, the same as a missing file.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public void write(String text) throws IOException {
        write(file, text);
    }

    public void delete() {
        // Whether the delete succeeded is not checked.
        file.delete();
    }

    // Locked means there is no saved campaign to continue.
    public boolean isLocked() {
        return !file.exists();
    }

    public void saveBattle(String json) {
        try {
            write(battleFile, json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void write(File target, String text) throws IOException {
        // FileOutputStream truncates the target first, so each write replaces the whole file.
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
