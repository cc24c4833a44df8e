package com.talnelia.ssa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.menu.menuItems.MenuButton;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * The program started in this JVM as main starts it, and the processes it talks to (device simulator, Bluetooth
 * emulator server, a run of the program of its own) started with this JVM's class path (run under a display, e.g. Xvfb).
 */
public final class RunningProgram {
    /**
     * Kept in start order; stopProcesses ends them in reverse.
     */
    private static final List<Process> _processes = new ArrayList<>();

    private RunningProgram() {
    }

    /** Starts the program as main does and returns once its start has run. */
    public static MainActivity start() throws Exception {
        // a program started before in this JVM leaves its device state behind
        ProgramModeManager.getInstance().onDeviceDisconnect(3);
        // Kept so an instance from an earlier start in this JVM is not taken for the new one.
        MainActivity before = MainActivity.instance();
        MainActivity.main(new String[0]);
        waitFor("the program", () -> MainActivity.instance() != null && MainActivity.instance() != before);
        // the rest of the start runs in the same event
        SwingUtilities.invokeAndWait(() -> { });
        return MainActivity.instance();
    }

    /** Ends the program's device links and closes its window, without the exit that closing the window brings. */
    public static void stop() throws Exception {
        MainActivity program = MainActivity.instance();
        if (program != null) {
            ((DataManager) program.getSettingManager().getDataManager()).disconnect();
            // dispose instead of a WINDOW_CLOSING event, since closing the window would exit the
            // JVM running the tests.
            SwingUtilities.invokeAndWait(() -> program.getFrame().dispose());
        }
    }

    /** Clicks the side menu's button whose onClick is {@code onClick} (the page it opens, or what it does), once it is there. */
    public static void clickMenuButton(MainActivity program, String onClick) throws Exception {
        Supplier<Optional<MenuButton>> button = () -> find(program.getFrame().getContentPane(), MenuButton.class).stream()
                .filter(menuButton -> onClick.equals(menuButton.model.onClick)).findFirst();
        waitFor(onClick, () -> button.get().isPresent());
        // button.get() searches again, so the button found after the wait is the one clicked.
        SwingUtilities.invokeAndWait(button.get().get()::doClick);
    }

    /**
     * Starts "java" with this JVM's class path and the given arguments (options, main class, its arguments); with
     * {@code readyLine}, returns once the process printed it.
     */
    public static Process startJava(String readyLine, String... arguments) throws Exception {
        // The java of java.home, so the child runs on this JDK.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath()));
        command.addAll(Arrays.asList(arguments));
        // Errors go to the same stream, so one reader drains both and the child never blocks on a
        // full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        _processes.add(process);
        CountDownLatch ready = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    // A null readyLine never matches, so the latch is never released.
                    if (line.equals(readyLine)) {
                        ready.countDown();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so the reader never keeps the JVM alive.
        output.setDaemon(true);
        output.start();
        if (readyLine != null) {
            // The child has 30 seconds to print its ready line.
            assertTrue(ready.await(30, TimeUnit.SECONDS), "not started: " + command);
        }
        return process;
    }

    /** Ends the started processes, the last started first. */
    public static void stopProcesses() throws InterruptedException {
        for (int i = _processes.size() - 1; i >= 0; i--) {
            Process process = _processes.remove(i);
            process.destroy();
            // A child still alive 10 seconds after destroy is killed forcibly.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    // the test launcher may load the classes through a class loader of its own
    private static String classPath() throws Exception {
        List<String> entries = new ArrayList<>();
        ClassLoader classLoader = RunningProgram.class.getClassLoader();
        if (classLoader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) classLoader).getURLs()) {
                // toURI first, so escaped characters such as %20 become a real path.
                entries.add(Paths.get(url.toURI()).toString());
            }
        }
        // The class loader's URLs come first; the java.class.path entries are added after them.
        entries.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, entries);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 30 seconds, polled every 100 ms from the calling thread; the condition is checked at
        // least once.
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    public static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: a matching container is added and its children are searched too.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }
}
