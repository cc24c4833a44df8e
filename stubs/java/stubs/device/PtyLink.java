/*
 * Stand-in for the USB cable of an SSA device: the device's virtual COM port is a pseudo-terminal made by socat
 * ("socat pty,raw,echo=0,link=<path> STDIO" runs as a child; what the program writes to the pty comes out of socat's
 * standard output, and what is written to socat's standard input reaches the program). The program opens <path>.
 * When the device restarts (after a firmware update) the pty goes away and comes back under the same path.
 */
package stubs.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class PtyLink {
    /** How long a restarting device is away from the USB. */
    private static final long RESTART_TIME_MS = 1000L;

    private final SimulatedDevice _device;
    private final String _path;
    private volatile Process _process;
    private volatile boolean _running;

    public PtyLink(SimulatedDevice device, String path) {
        _device = device;
        _path = path;
    }

    public String getPath() {
        return _path;
    }

    /** Opens the pseudo-terminal and serves the device on it; returns once the path exists. */
    public void start() throws IOException {
        _running = true;
        openPty();
        Thread thread = new Thread(this::run, "pty " + _path);
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the pseudo-terminal: for the program the device is unplugged. */
    public void stop() {
        _running = false;
        Process process = _process;
        if (process != null) {
            process.destroy();
        }
    }

    private void run() {
        while (_running) {
            Process process = _process;
            boolean restart = false;
            try {
                restart = _device.serve(process.getInputStream(), process.getOutputStream(), true);
            } catch (IOException e) {
                if (_running) {
                    System.out.println(_device.getName() + ": " + e.getMessage());
                }
            }
            // closing socat removes the pty: for the program the device is unplugged
            process.destroy();
            if (!_running) {
                return;
            }
            // the device restarted, or socat ended by itself: open the pty again under the same path
            try {
                if (restart) {
                    System.out.println(_device.getName() + ": restarting");
                    process.waitFor();
                }
                Thread.sleep(restart ? RESTART_TIME_MS : 500);
                openPty();
            } catch (IOException | InterruptedException e) {
                System.out.println(_device.getName() + ": cannot open the pty again: " + e.getMessage());
                return;
            }
        }
    }

    private void openPty() throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + _path, "STDIO");
        Process process = processBuilder.start();
        BufferedReader errors = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
        String line;
        // socat reports the pty once it is made (and the link with it)
        while ((line = errors.readLine()) != null && !line.contains("PTY is")) {
            System.out.println("socat: " + line);
        }
        if (line == null) {
            throw new IOException("socat ended without making a pty");
        }
        Thread drain = new Thread(() -> {
            try {
                while (errors.readLine() != null) {
                    // socat's notices are not needed
                }
            } catch (IOException ignored) {
            }
        }, "socat " + _path);
        drain.setDaemon(true);
        drain.start();
        _process = process;
    }
}
