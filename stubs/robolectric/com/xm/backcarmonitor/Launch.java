// The start, for Robolectric runs (Android's host here): starts MainActivity as Android's launcher
// does, then plays Dart and the phone from the script named by -Dcalls, one step a line, and prints
// what comes back. Run: mvn -q test -Dtest=Launch -Dcalls=FILE
package com.xm.backcarmonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Dart dart = new Dart();
        dart.start();
        String calls = System.getProperty("calls");
        if (calls != null) {
            for (String line : Files.readAllLines(Paths.get(calls))) {
                dart.step(line);
            }
        }
    }
}
