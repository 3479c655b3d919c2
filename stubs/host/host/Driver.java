// Stand-in for the device: the program's start outside a phone (see the class comment).
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program's start outside a phone (the device stand-in): hosts the game through GameHost
 * and reads typed commands, one a line: frames N, tap X Y, drag X1 Y1 X2 Y2, back, type TEXT,
 * quit. After each command it prints the current screen and what that frame drew. Arguments
 * are settings, e.g. server_host=127.0.0.1 server_port=8099 highscore_url=http://127.0.0.1:8080/wargame/
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class Driver {
    public static void main(String[] args) {
        // The test method runs in Robolectric's own class loader: hand the settings over as a property.
        System.setProperty("driver.settings", String.join(" ", args));
        Result result = JUnitCore.runClasses(Driver.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String settings = System.getProperty("driver.settings", "").trim();
        GameHost host = new GameHost(settings.isEmpty() ? new String[0] : settings.split(" "));
        print(host, host.frames(30));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Unlike on a phone, no frame is drawn between commands: the game moves on only by the
        // frames a command runs, which is one after tap, drag, back or type, and N after frames N.
        while (!host.ended() && (line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            List<String> drawn;
            switch (w[0]) {
                case "frames":
                    drawn = host.frames(Integer.parseInt(w[1]));
                    break;
                case "tap":
                    host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    drawn = host.frames(1);
                    break;
                case "drag":
                    host.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    drawn = host.frames(1);
                    break;
                case "back":
                    host.back();
                    drawn = host.frames(1);
                    break;
                case "type":
                    if (!host.type(line.trim().substring(4).trim())) {
                        System.out.println("no text prompt is open");
                    }
                    drawn = host.frames(1);
                    break;
                case "quit":
                    return;
                default:
                    System.out.println("commands: frames N | tap X Y | drag X1 Y1 X2 Y2 | back | type TEXT | quit");
                    continue;
            }
            print(host, drawn);
        }
        if (host.licenceQuit) {
            System.out.println("The licence check refused this copy: the game has quit.");
        } else if (host.ended()) {
            System.out.println("The game has ended.");
        }
    }

    private static void print(GameHost host, List<String> drawn) {
        int s = host.screen();
        System.out.println("screen " + s + " (" + (s >= 0 && s < GameHost.SCREEN_NAMES.length ? GameHost.SCREEN_NAMES[s] : "?") + ")");
        StringBuilder sb = new StringBuilder("drawn:");
        String last = null;
        int count = 0;
        for (String d : drawn) {
            if (d.equals(last)) {
                count++;
                continue;
            }
            if (last != null) {
                sb.append(' ').append(last).append(count > 1 ? " x" + count : "");
            }
            last = d;
            count = 1;
        }
        if (last != null) {
            sb.append(' ').append(last).append(count > 1 ? " x" + count : "");
        }
        System.out.println(sb);
        System.out.flush();
    }
}
