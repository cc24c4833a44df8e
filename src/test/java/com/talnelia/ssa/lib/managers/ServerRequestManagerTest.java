package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IDialogManager;
import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.entries.ServerMessage;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.managers.AccountManager;
import com.talnelia.ssa.providers.StringManagerProvider;
import com.talnelia.ssa.utils.Base64Util;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.server.UpdateServer;

import javax.swing.SwingUtilities;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ServerRequestManager against the update server stand-in: the replies "#OK: ..." (version, firmware images, messages),
 * "#Error: <code>" (refused registration, missing firmware) and empty payloads. A device double answers the identity
 * commands through SettingsManager's reply handlers; the dialogs asked for are recorded.
 */
class ServerRequestManagerTest {

    @TempDir
    Path _folder;

    private UpdateServer _server;
    private int _connectedDeviceType;

    private final Dialogs _dialogs = new Dialogs();
    private final BlockingQueue<Integer> _statuses = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> _messageEvents = new LinkedBlockingQueue<>();

    @BeforeEach
    void startServer() throws Exception {
        _server = new UpdateServer(0, _folder);
        System.setProperty("ssa.server.url", "http://localhost:" + _server.getPort() + "/");
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    @AfterEach
    void stopServer() {
        _server.stop();
        System.clearProperty("ssa.server.url");
        ProgramModeManager.getInstance().onDeviceDisconnect(_connectedDeviceType);
    }

    @Test
    void updateCheckFindsTheNewerVersionAndTheDownloadedPartsReachTheDevice() throws Exception {
        byte[] updater = {1, 2, 3, (byte) 0xff};
        byte[] application = {10, 20, 30, 40, 50};
        Files.writeString(_folder.resolve("version.txt"), "2.1.0\n");
        Files.write(_folder.resolve("updater.bin"), updater);
        Files.write(_folder.resolve("application.bin"), application);
        Device device = connect("2.0.0.0", DeviceType.SPECTRUM_ANALYZER_DEVICE, 1);
        ServerRequestManager manager = ServerRequestManager.instance();

        manager.checkForUpdate();
        assertEquals(0, _statuses.poll(5, TimeUnit.SECONDS));
        assertEquals(5, _statuses.poll(5, TimeUnit.SECONDS));
        assertTrue(manager.haveNewVersion());
        assertEquals("2.1.0", manager.newVersion().getStringValue());

        manager.downloadNewVersion();
        assertEquals("update", device._received.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(updater, device._updater);
        // The image is built for the memory area the device does not run from
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("SSA-FW 2.1.0.1\n".getBytes(StandardCharsets.US_ASCII));
        expected.write(application);
        assertArrayEquals(expected.toByteArray(), device._application);

        // Every part written: the device reboots
        assertEquals("install progress", _dialogs.next());
        _dialogs._rebootAfterInstall.sendEmptyMessage(0);
        assertEquals("reboot progress", _dialogs.next());
        assertEquals(3, _statuses.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void aMissingFirmwareFileEndsTheDownloadWithItsErrorDialog() throws Exception {
        Files.writeString(_folder.resolve("version.txt"), "2.1.0");
        Files.write(_folder.resolve("updater.bin"), new byte[] {1, 2, 3});
        Device device = connect("2.0.0.0", DeviceType.SPECTRUM_ANALYZER_DEVICE, 1);
        ServerRequestManager manager = ServerRequestManager.instance();

        manager.checkForUpdate();
        assertEquals(0, _statuses.poll(5, TimeUnit.SECONDS));
        assertEquals(5, _statuses.poll(5, TimeUnit.SECONDS));

        manager.downloadNewVersion();
        assertEquals(5, _statuses.poll(5, TimeUnit.SECONDS));
        assertEquals("error: " + StringManager.instance().getString("error_dialog_bin_not_found_error_text"), _dialogs.next());
        assertNull(device._received.poll(200, TimeUnit.MILLISECONDS), "nothing is written to the device");
    }

    @Test
    void registrationOfABlankDeviceIsRefusedAndTheErrorDialogShows() throws Exception {
        Device device = connect("", DeviceType.BLANK_SPECTRUM_ANALYZER_DEVICE, 1);

        ServerRequestManager.instance().checkDeviceState();
        assertEquals("dialog: " + StringManager.instance().getString("register_dialog_title"), _dialogs.next());

        _dialogs._positive.sendEmptyMessage(0);
        assertEquals("register progress", _dialogs.next());
        assertEquals("error: " + StringManager.instance().getString("error_dialog_empty_unknown_error_text"), _dialogs.next());
        assertEquals("disconnect", device._received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void messagesAreShownListedAndMarkedRead() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Files.writeString(_folder.resolve("version.txt"), "2.0.0");
        Files.writeString(_folder.resolve("messages.json"), "["
                + "{\"id\":\"1\",\"title\":\"Older\",\"text\":\"first\",\"sended\":\"" + (now - 2 * 86400) + "\"},"
                + "{\"id\":\"2\",\"title\":\"Newest\",\"text\":\"second\",\"sended\":\"" + (now - 60) + "\"}]");
        connect("2.0.0.0", DeviceType.SPECTRUM_ANALYZER_DEVICE, 1);
        ServerRequestManager manager = ServerRequestManager.instance();

        // On connect the newest unread message is shown
        manager.checkDeviceState();
        assertEquals("dialog: Newest", _dialogs.next());

        List<ServerMessage> messages = refreshMessages();
        assertEquals(2, messages.size());
        assertEquals(2, messages.get(0).id);
        assertEquals("second", messages.get(0).text);
        assertEquals(now - 60, messages.get(0).sended);
        assertEquals(0, messages.get(0).readed);

        manager.sendServerMessagesReaded(manager.getServerMessageById(2));
        long end = System.currentTimeMillis() + 5000;
        while (manager.getServerMessageById(2).readed == 0 && System.currentTimeMillis() < end)
            refreshMessages();
        assertTrue(manager.getServerMessageById(2).readed >= now);
        assertEquals(0, manager.getServerMessageById(1).readed);

        // No messages file: an empty list
        Files.delete(_folder.resolve("messages.json"));
        assertTrue(refreshMessages().isEmpty());
    }

    @Test
    void theInstalledVersionIsReportedToTheServer() throws Exception {
        Files.writeString(_folder.resolve("version.txt"), "2.0.0");
        Device device = connect("2.0.3.1", DeviceType.SPECTRUM_ANALYZER_DEVICE, 0);

        ServerRequestManager.instance().checkDeviceState();

        assertEquals("svup 1", device._received.poll(15, TimeUnit.SECONDS));
        String record = Files.readString(_folder.resolve("reported_versions.properties"));
        assertTrue(record.contains("1001-2002-3003=2.0"), record);
    }

    private List<ServerMessage> refreshMessages() throws InterruptedException {
        ServerRequestManager.instance().refreshMessages(true);
        assertEquals(7, _messageEvents.poll(5, TimeUnit.SECONDS));
        return ServerRequestManager.instance().getServerMessages();
    }

    private Device connect(String version, int deviceType, int versionUpdated) throws Exception {
        Device device = new Device(version, deviceType, versionUpdated);
        SettingsManager settingsManager = new SettingsManager();
        settingsManager.initDefaultValues();
        device.init(settingsManager);
        settingsManager.initDataManager(device);
        ProgramModeManager.getInstance().onDeviceConnect(deviceType);
        _connectedDeviceType = deviceType;

        ServerRequestManager manager = ServerRequestManager.instance();
        manager.initDataManager(device);
        manager.initSettingsManager(settingsManager);
        manager.initDialogManager(_dialogs);
        manager.initAccountManager(new AccountManager());
        manager.initBase64Util(new Base64Util());
        manager.initStatusChangedHandler(new Handler(message -> _statuses.add(message.what)));
        manager.initServerMessageHandler(new Handler(message -> _messageEvents.add(message.what)));

        // The device has told who it is by the time a flow starts, so each flow asks the server once
        waitUntil(() -> !settingsManager.getDeviceId().isEmpty());
        waitUntil(() -> settingsManager.getDeviceType() != 0);
        waitUntil(() -> version.isEmpty() || settingsManager.getVersion().getMajor() != -1);
        SwingUtilities.invokeAndWait(() -> { });
        return device;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "the device answers");
            Thread.sleep(20);
        }
    }

    /** Answers the identity commands as the device's replies reach SettingsManager; records what is sent to it. */
    private static class Device extends DataManager {
        private final String _version;
        private final int _deviceType;
        private final int _versionUpdated;

        final BlockingQueue<String> _received = new LinkedBlockingQueue<>();
        volatile byte[] _updater;
        volatile byte[] _application;

        Device(String version, int deviceType, int versionUpdated) {
            _version = version;
            _deviceType = deviceType;
            _versionUpdated = versionUpdated;
        }

        @Override
        public void getDeviceId(Handler completeHandler) {
            completeHandler.obtainMessage(0, -1, -1, "1001-2002-3003").sendToTarget();
        }

        @Override
        public void getDeviceType(Handler completeHandler) {
            completeHandler.obtainMessage(0, _deviceType, -1, null).sendToTarget();
        }

        @Override
        public void getVersion(Handler completeHandler) {
            completeHandler.obtainMessage(0, -1, -1, _version).sendToTarget();
        }

        @Override
        public void getVersionUpdated(Handler completeHandler) {
            completeHandler.obtainMessage(0, _versionUpdated, -1, null).sendToTarget();
        }

        @Override
        public void setVersionUpdated(int versionUpdated) {
            _received.add("svup " + versionUpdated);
        }

        @Override
        public void getAvailableFeatures() {
        }

        @Override
        public void update(byte[] updater, byte[] application) {
            _updater = updater;
            _application = application;
            _received.add("update");
        }

        @Override
        public void disconnect() {
            _received.add("disconnect");
        }
    }

    /** Records the dialogs ServerRequestManager asks for and keeps the handlers a user would press. */
    private static class Dialogs implements IDialogManager {
        final BlockingQueue<String> _shown = new LinkedBlockingQueue<>();
        volatile Handler _positive;
        volatile Handler _rebootAfterInstall;

        String next() throws InterruptedException {
            return _shown.poll(5, TimeUnit.SECONDS);
        }

        @Override public void initSettingsManager(SettingsManager settingsManager) { }
        @Override public void showRegisterProgressDialog() { _shown.add("register progress"); }
        @Override public void hideRegisterProgressDialog() { }
        @Override public void showWaitProgramCheckProgressDialog(Handler cancelProgress) { }
        @Override public void hideWaitProgramCheckProgressDialog() { }
        @Override public void showDownloadProgramProgressDialog(Handler cancelProgress) { }
        @Override public void hideDownloadProgramProgressDialog() { }
        @Override public void showRebootProgressDialog() { _shown.add("reboot progress"); }
        @Override public void hideInstallProgressDialog() { }
        @Override public void showDiagnosticsDialog(String message, String fullMessage, Handler nextStep) { }
        @Override public void showErrorDialog(String message) { _shown.add("error: " + message); }
        @Override public void showNeedInternetDialog() { _shown.add("need internet"); }

        @Override
        public void showInstallProgressDialog(Handler rebootAfterInstall, Handler restartAfterInstall) {
            _rebootAfterInstall = rebootAfterInstall;
            _shown.add("install progress");
        }

        @Override
        public void showDialog(String title, String message, String buttonText, Handler buttonPressed) {
            _positive = buttonPressed;
            _shown.add("dialog: " + title);
        }

        @Override
        public void showDialog(String title, String message, String positiveText, String negativeText,
                               Handler positivePressed, Handler negativePressed) {
            _positive = positivePressed;
            _shown.add("dialog: " + title);
        }

        @Override
        public void showDialog(String title, String message, String positiveText, String neutralText, String negativeText,
                               Handler positivePressed, Handler neutralPressed, Handler negativePressed) {
            _positive = positivePressed;
            _shown.add("dialog: " + title);
        }
    }
}
