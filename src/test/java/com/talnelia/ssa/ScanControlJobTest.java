package com.talnelia.ssa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;

/**
 * The scan control of the program as main starts it, on a simulated analyzer (needs socat and a display): the
 * menu's Freeze stops the sweep requests, Single scan sends one, Run resumes them, and Stop ends a max-hold trace.
 */
class ScanControlJobTest {

    @Test
    void freezeSingleScanRunAndStop() throws Exception {
        // A fresh home, so no settings file from another run changes the scan.
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());
        try (SimulatedUsbDevices devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, SimulatedDevice.Kind.ANALYZER)) {
            AtomicInteger sweeps = new AtomicInteger();
            // The one-element array lets the lambda reach the handler register returns, which is
            // assigned only after the lambda is made.
            SimulatedDevice.CommandHandler[] sweep = new SimulatedDevice.CommandHandler[1];
            sweep[0] = devices.devices.get(0).register("run_scan_2_consistently", (request, reply) -> {
                sweeps.incrementAndGet();
                sweep[0].handle(request, reply);
            });
            System.setProperty("ssa.usb.port", devices.getPath(0));
            MainActivity program = RunningProgram.start();
            SettingsManager settings = program.getSettingManager();
            // More than one request shows the sweeps are running before Freeze.
            RunningProgram.waitFor("sweeps", () -> sweeps.get() > 1);

            RunningProgram.clickMenuButton(program, "Freeze");
            // Waits until requests stop, so a sweep already underway when Freeze is clicked is
            // counted here.
            int frozen = settled(sweeps);

            click(program, "_singleScanButton");
            RunningProgram.waitFor("the single sweep", () -> sweeps.get() > frozen);
            // Single scan must add exactly one request.
            assertEquals(frozen + 1, settled(sweeps));

            click(program, "_runScanButton");
            // More than three over the frozen count shows the requests repeat, not just one more.
            RunningProgram.waitFor("the sweeps again", () -> sweeps.get() > frozen + 3);

            SwingUtilities.invokeAndWait(settings::startMaxHold);
            click(program, "_stopButton");
            RunningProgram.waitFor("the end of the max-hold trace", () -> !settings.getMaxHold());
        } finally {
            // try-with-resources closes the simulated devices before this finally runs.
            RunningProgram.stop();
            System.clearProperty("ssa.usb.port");
        }
    }

    private static Object field(MainActivity program, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(program);
    }

    /** Clicks one of the buttons above the graph once it shows. */
    private static void click(MainActivity program, String name) throws Exception {
        AbstractButton button = (AbstractButton) field(program, name);
        RunningProgram.waitFor(name, button::isShowing);
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** The count of sweep requests once none has come for a second. */
    private static int settled(AtomicInteger sweeps) throws InterruptedException {
        // Up to 10 one-second checks, then the test fails.
        for (int i = 0; i < 10; i++) {
            int count = sweeps.get();
            Thread.sleep(1_000);
            if (sweeps.get() == count) {
                return count;
            }
        }
        throw new AssertionError("the sweep requests go on");
    }
}
