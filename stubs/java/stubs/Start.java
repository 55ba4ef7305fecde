/*
 * The start: runs the real app under Robolectric with SyncHost playing the sync framework and the
 * Facebook proxy app. The system property start.data names the Graph stand-in's data file
 * (default stubs/graph-sample.json) and start.steps the comma-separated steps (default
 * initialize,sync); after the set-up and after each step it prints what the app left. README's
 * start command runs it; the test command does not.
 */
package stubs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        try (SyncHost host = new SyncHost(new File(
                System.getProperty("start.data", "stubs/graph-sample.json")))) {
            System.out.println("== set up\n" + host.state());
            for (String step : System.getProperty("start.steps", "initialize,sync").split(",")) {
                host.step(step.trim());
                System.out.println("== " + step.trim() + "\n" + host.state());
            }
        }
    }
}
