/*
 * Checks that a setting survives a restart and that the restarted program reaches the simulated
 * analyzer and lays out a frequency merge. A @BeforeAll starts the device simulator and points
 * this JVM's USB port and home at a temporary directory. The test then runs this class's main in a
 * child JVM, which changes a setting and closes its window, and starts the program here with the
 * same home. Uncaught exceptions from any thread are collected and must be none at the end. The
 * @AfterAll stops the program first, then the child processes.
 */
package com.talnelia.ssa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.menu.menuItems.MenuButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.DeviceSimulator;

/**
 * The program as main starts it (run under a display, e.g. Xvfb). A first run, in a process of its own since closing
 * the window ends the process, changes a setting and is closed; the next run, here, comes up with its window, menu and
 * graph, has the setting back until the settings are reset, connects to the device simulator's USB port and shows a
 * merge in split view.
 */
class MainActivityTest {
    /**
     * A copy-on-write list, because it is filled from whichever thread throws and read by the test
     * thread at the end.
     */
    private static final List<Throwable> _uncaughtExceptions = new CopyOnWriteArrayList<>();

    private static String _home;

    @BeforeAll
    static void startSimulator() throws Exception {
        _home = Files.createTempDirectory("ssa-home").toString();
        String port = Paths.get(_home, "ssa-analyzer").toString();
        // The pty path lies inside the temporary home, and startJava returns only once the
        // simulator prints "Ready.", so the port exists before any program looks for it.
        RunningProgram.startJava("Ready.", DeviceSimulator.class.getName(), "--pty", port);
        System.setProperty("ssa.usb.port", port);
        // Set before either run starts, so the program here reads the same home the child run
        // wrote its setting to.
        System.setProperty("user.home", _home);
    }

    @AfterAll
    static void stopProgramAndSimulator() throws Exception {
        // The program's device link ends while the simulator is still up; the simulator and any
        // child run are stopped last.
        RunningProgram.stop();
        System.clearProperty("ssa.usb.port");
        Thread.setDefaultUncaughtExceptionHandler(null);
        RunningProgram.stopProcesses();
    }

    /** The first run: a setting changed, then the window closed as a user closes it. */
    public static void main(String[] args) throws Exception {
        MainActivity program = RunningProgram.start();
        // Waited for on the event thread, so the change is made before the close is queued.
        SwingUtilities.invokeAndWait(() -> program.getSettingManager().setShowHorizontalGridLines(false));
        JFrame frame = program.getFrame();
        // Queued rather than waited for, so main returns; the process is expected to end through
        // the close, with exit value 0.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    /**
     * Reads a private MainActivity field by reflection; the name must match a declared field or
     * getDeclaredField throws.
     */
    private static Object field(MainActivity program, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(program);
    }

    @Test
    void comesUpWithTheLastRunsSettingsAndConnectsOverUsb() throws Exception {
        // No ready line is given, so this returns at once; the child gets the shared home on its
        // command line.
        Process firstRun = RunningProgram.startJava(null, "-Duser.home=" + _home, MainActivityTest.class.getName());
        assertTrue(firstRun.waitFor(60, TimeUnit.SECONDS), "the first run not ended by closing its window");
        assertEquals(0, firstRun.exitValue());

        // Installed after the child run and before this program starts, so exceptions on any
        // thread without a handler of its own are kept for the last assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> _uncaughtExceptions.add(e));
        MainActivity program = RunningProgram.start();
        SettingsManager settings = program.getSettingManager();
        assertTrue(program.getFrame().isShowing());
        assertFalse(RunningProgram.find((JPanel) field(program, "_menuPanel"), MenuButton.class).isEmpty(), "menu from menu_json");
        // A non-null total margin is taken as the sign that the graph's surface has been laid out.
        RunningProgram.waitFor("the graph's surface", () -> settings.getTotalMargin() != null);
        assertFalse(settings.getShowHorizontalGridLines(), "the setting of the first run");
        // Settings, Reset settings
        RunningProgram.clickMenuButton(program, "Settings");
        RunningProgram.clickMenuButton(program, "ResetSettings");
        // The default shows horizontal grid lines, so the reset turns the first run's false back
        // to true.
        RunningProgram.waitFor("the default settings", settings::getShowHorizontalGridLines);

        RunningProgram.waitFor("the device identity", () -> !settings.getDeviceId().isEmpty() && settings.getDeviceType(false) == 3);
        JTextPane title = (JTextPane) field(program, "_connectedDeviceNameTextView");
        String deviceName = StringManager.instance().getString("analyzer_device_name");
        RunningProgram.waitFor("the device name in the title", () -> title.getText().equals(deviceName));
        // More than 100 points means sweep data has arrived, not only the device identity.
        RunningProgram.waitFor("sweeps", () -> settings.getPts() > 100);

        // a two-range merge in split view: its two boxes show the left and the bottom panel
        File merge = Files.writeString(Paths.get(_home, "two.fmf"), "88000000 108000000\n400000000 450000000\n").toFile();
        // The WEST and SOUTH components are fetched once, before the merge, and their visibility
        // is watched from here on.
        BorderLayout graphLayout = (BorderLayout) ((JPanel) field(program, "_graphPanel")).getLayout();
        Component left = graphLayout.getLayoutComponent(BorderLayout.WEST);
        Component bottom = graphLayout.getLayoutComponent(BorderLayout.SOUTH);
        SwingUtilities.invokeAndWait(() -> {
            settings.setActiveFrequencyMergeFile(merge);
            settings.setFrequencyMergesSplitView(true);
        });
        // With split view on and neither panel flag set, both panels are expected hidden.
        RunningProgram.waitFor("the panels hidden", () -> !left.isVisible() && !bottom.isVisible());
        SwingUtilities.invokeAndWait(() -> settings.setShowLeftPanelOnSplitView(true));
        RunningProgram.waitFor("the left panel", () -> left.isVisible() && !bottom.isVisible());
        SwingUtilities.invokeAndWait(() -> {
            settings.setShowLeftPanelOnSplitView(false);
            settings.setShowBottomPanelOnSplitView(true);
        });
        RunningProgram.waitFor("the bottom panel", () -> !left.isVisible() && bottom.isVisible());
        // A null file removes the merge, after which the left panel must show again.
        SwingUtilities.invokeAndWait(() -> settings.setActiveFrequencyMergeFile(null));
        RunningProgram.waitFor("the panels without the merge", left::isVisible);
        // Comparing with an empty list puts any collected exception into the failure message.
        assertEquals(List.of(), _uncaughtExceptions);
    }
}
