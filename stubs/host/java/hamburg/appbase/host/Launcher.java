// The host for starting the program on this machine: a plain stand-in for an Android device. It
// starts the replacement server on a free loopback port, points the app at it (the setting
// layover.server) and runs Screen under Robolectric, which launches the app and saves a picture.
package hamburg.appbase.host;

import hamburg.appbase.stubserver.ReplacementServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {
    public static void main(String[] args) throws Exception {
        ReplacementServer server = ReplacementServer.start(0);
        System.setProperty("layover.server", server.baseUrl());
        System.out.println("replacement server: " + server.baseUrl());
        String arch = System.getProperty("os.arch");
        boolean linuxArm = System.getProperty("os.name").startsWith("Linux") && (arch.equals("aarch64") || arch.startsWith("arm"));
        if (!linuxArm) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        } else {
            System.out.println("no native graphics library for Linux on Arm: the picture stays empty");
        }
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
