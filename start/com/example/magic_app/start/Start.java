package com.example.magic_app.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches MainActivity under Robolectric and plays Dart's side from
 * the script file named on the command line. Not a test: JUnit only hosts Robolectric here.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String SCRIPT = "magic.start.script";

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: Start SCRIPT");
            System.exit(2);
        }
        System.setProperty(SCRIPT, args[0]);
        Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getMessage());
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> script = Files.readAllLines(Paths.get(System.getProperty(SCRIPT)), StandardCharsets.UTF_8);
        String port = System.getProperty("magic.server.port", "");
        if (!port.isEmpty()) {
            // The API server stand-in runs beside the app when a port is given (0: any free one).
            System.out.println("server listening at " + new server.ApiServer(Integer.parseInt(port)).url());
        }
        DartSide dart = new DartSide(System.out);
        dart.launch();
        System.out.println("activity " + dart.activity().getClass().getName());
        for (String line : script) dart.run(line);
    }
}
