/*
 * Runs two firmware-update scenarios through DialogManager and ServerRequestManager. The first
 * serves a version file and two seeded random images from a temporary folder, connects a simulated
 * analyzer, checks for and downloads the update, then polls until the device, the SettingsManager
 * and the server's record all show the new version. The second queues a hide and a show of the
 * install progress behind a blocked event thread, then checks that the show's reboot handler still
 * fires. Both end by closing every showing dialog through its close box, because DialogManager is
 * a singleton whose windows would otherwise outlive the test.
 */
package com.talnelia.ssa.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;
import com.talnelia.ssa.utils.Base64Util;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.device.SimulatedDevice;
import stubs.server.UpdateServer;

/**
 * "Check update" against the update server stand-in finds a newer version; its download is written to the
 * simulated analyzer in parts, the analyzer restarts into it and the program reports the new version
 * (needs socat and a display).
 */
class FirmwareUpdateJobTest {
    /**
     * The status the handler below must report before a check counts as done; the test waits for
     * it once after connecting and once after checkForUpdate.
     */
    private static final int CHECK_DONE_STATUS = 5;

    @TempDir
    Path _serverFolder;

    @Test
    void checkUpdateInstallsTheNewVersionAndReportsIt() throws Exception {
        // Seed 1 gives both images the same bytes on every run.
        Random random = new Random(1);
        byte[] updater = new byte[5_000];
        byte[] application = new byte[9_000];
        random.nextBytes(updater);
        random.nextBytes(application);
        Files.writeString(_serverFolder.resolve("version.txt"), "2.2.0\n");
        Files.write(_serverFolder.resolve("updater.bin"), updater);
        Files.write(_serverFolder.resolve("application.bin"), application);
        UpdateServer server = new UpdateServer(0, _serverFolder);
        // Built from the port the server reports, and cleared in finally, so later code does not
        // reach this server.
        System.setProperty("ssa.server.url", "http://localhost:" + server.getPort() + "/");

        try (SimulatedUsbDevices devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, SimulatedDevice.Kind.ANALYZER)) {
            SimulatedDevice device = devices.devices.get(0);
            SettingsManager settings = new SettingsManager();
            settings.initDefaultValues();
            ServerRequestManager serverRequestManager = ServerRequestManager.instance();
            serverRequestManager.initDialogManager(DialogManager.instance());
            serverRequestManager.initBase64Util(new Base64Util());
            BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
            // The what of every status message is queued for waitFor; the queue is cleared after
            // the connect check, so the second wait sees only the manual check.
            serverRequestManager.initStatusChangedHandler(new Handler(message -> statuses.add(message.what)));
            devices.connect(settings, null);
            SimulatedUsbDevices.waitFor("the check on connecting", () -> statuses.contains(CHECK_DONE_STATUS));
            statuses.clear();

            // the update item: check, then download
            serverRequestManager.checkForUpdate();
            SimulatedUsbDevices.waitFor("the check", () -> statuses.contains(CHECK_DONE_STATUS));
            assertTrue(serverRequestManager.haveNewVersion());
            // Before the download the program still holds the old version, so the check alone
            // changes nothing.
            assertEquals("2.1.0", settings.getVersion().getStringValue());
            serverRequestManager.downloadNewVersion();

            // the device boots the image written to the area it does not run from, and comes back
            SimulatedUsbDevices.waitFor("the device's new version", () -> device.getVersion().equals("2.2.0.1"));
            SimulatedUsbDevices.waitFor("the program's new version", () -> settings.getVersion().getStringValue().equals("2.2.0"));
            String deviceId = settings.getDeviceId();
            // The device id is read once the new version is known, and the server's
            // reported_versions record is polled until it maps that id to the new version; a
            // missing or unreadable file reads as empty, so the wait goes on.
            SimulatedUsbDevices.waitFor("the reported version", () -> "2.2.0".equals(readRecord("reported_versions.properties").getProperty(deviceId)));
        } finally {
            // Closing the dialogs through their close-box handlers lets pending update offers and
            // progress windows end before the server stops.
            closeDialogs();
            System.clearProperty("ssa.server.url");
            server.stop();
        }
    }

    @Test
    void anInstallShownRightAfterTheLastIsHiddenStillSendsItsReboot() throws Exception {
        SettingsManager settings = new SettingsManager();
        settings.initDefaultValues();
        DialogManager dialogManager = DialogManager.instance();
        dialogManager.initSettingsManager(settings);
        BlockingQueue<Integer> reboots = new LinkedBlockingQueue<>();
        try {
            // a worker thread hides the last install's progress and shows the next one's at once, while the GUI thread is busy
            CountDownLatch busy = new CountDownLatch(1);
            // Holds the event thread until countDown, so the invokeLater tasks from both the hide
            // and the show stay queued and cannot run between the two calls.
            SwingUtilities.invokeLater(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
            // hide clears the handler fields at once and show sets them at once, both on this
            // thread, so the reboot handler survives even though the queued hide work runs after
            // show returns.
            dialogManager.hideInstallProgressDialog();
            // The restart handler is null because the test only watches for the reboot.
            dialogManager.showInstallProgressDialog(new Handler(message -> reboots.add(message.what)), null);
            busy.countDown();

            settings.setRebootMode(true);

            // Waits up to five seconds for any message on the reboot handler after reboot mode is
            // set.
            assertNotNull(reboots.poll(5, TimeUnit.SECONDS), "no reboot after the install");
        } finally {
            closeDialogs();
        }
    }

    /** Closes the program's dialogs (the update offers, the progress) as their windows' close boxes do. */
    private static void closeDialogs() throws Exception {
        long quietSince = System.currentTimeMillis();
        // Loops until a full second passes with no dialog showing, since closing one dialog can
        // lead to another opening.
        while (System.currentTimeMillis() - quietSince < 1_000L) {
            AtomicBoolean closed = new AtomicBoolean();
            // The scan and the close events run on the event thread through invokeAndWait, so the
            // flag is set before the loop reads it.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        // Sends WINDOW_CLOSING instead of disposing, so each DialogManager window
                        // runs its own listener: a queued dialog's close handler, or a progress
                        // dialog's cancel or hide.
                        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                        closed.set(true);
                    }
                }
            });
            if (closed.get()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(100);
        }
    }

    private Properties readRecord(String name) {
        Properties record = new Properties();
        Path file = _serverFolder.resolve(name);
        // A missing file gives an empty Properties; on a read error, whatever was loaded so far is
        // returned.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                record.load(reader);
            } catch (Exception e) {
                return record;
            }
        }
        return record;
    }
}
