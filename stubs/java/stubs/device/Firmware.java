/*
 * Stand-in for the firmware store and boot loader of an SSA device: the running version, the "version updated" flag,
 * and the pages the program writes a new updater and application into. A page is cleared, then written in parts
 * "<length> <index> <sum> <sumAll> <total>" each followed by exactly <length> raw bytes; a part whose bytes do not add
 * up to <sum> (unsigned bytes) is refused. At the reset the device boots the new application when its page holds the
 * whole image and the image starts with the line "SSA-FW <version>" (the update server puts it there): the device then
 * runs that version and, if it was waiting for firmware, becomes a full device.
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class Firmware {
    static final String IMAGE_HEADER = "SSA-FW ";

    /** A page of flash a new program is written into. */
    static class Page {
        private final TreeMap<Long, byte[]> _parts = new TreeMap<>();
        private long _total = -1;

        synchronized void clear() {
            _parts.clear();
            _total = -1;
        }

        /** Stores a part; false when its bytes do not add up to {@code sum}. */
        synchronized boolean write(long index, long sum, long total, byte[] data) {
            long dataSum = 0;
            for (byte value : data) {
                dataSum += value & 0xFF;
            }
            if (dataSum != sum) {
                return false;
            }
            _parts.put(index, data);
            _total = total;
            return true;
        }

        /** The whole image, or null while parts are missing. */
        synchronized byte[] getImage() {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            long index = 0;
            for (Map.Entry<Long, byte[]> part : _parts.entrySet()) {
                if (part.getKey() != index++) {
                    return null;
                }
                image.writeBytes(part.getValue());
            }
            return _total >= 0 && image.size() == _total ? image.toByteArray() : null;
        }

        synchronized int getSize() {
            int size = 0;
            for (byte[] part : _parts.values()) {
                size += part.length;
            }
            return size;
        }
    }

    private final Page _updaterPage = new Page();
    private final Page _applicationPage = new Page();
    private volatile String _version;
    private volatile long _versionUpdated = 1L;

    Firmware(String version) {
        _version = version;
    }

    /** Registers the firmware commands on {@code device}; the reset boots {@link #boot(int)} and restarts the device. */
    void registerCommands(SimulatedDevice device) {
        device.register("get_version", (request, reply) -> reply.line(_version));
        device.register("get_version_updated", (request, reply) -> reply.line(String.valueOf(_versionUpdated)));
        device.register("set_version_updated", (request, reply) -> _versionUpdated = request.args[0]);
        device.register("clear_new_updater_page", (request, reply) -> _updaterPage.clear());
        device.register("clear_new_application_page", (request, reply) -> _applicationPage.clear());
        device.register("write_new_updater_part", (request, reply) -> writePart(_updaterPage, request, reply));
        device.register("write_new_application_part", (request, reply) -> writePart(_applicationPage, request, reply));
    }

    String getVersion() {
        return _version;
    }

    /**
     * Boots the new application if its page holds a whole image with a version line; returns the device type after the
     * boot: a device waiting for firmware ({@code deviceType} 2, 5, 8, ...) becomes the full device (3, 6, 9, ...).
     */
    int boot(int deviceType) {
        byte[] image = _applicationPage.getImage();
        String version = image != null ? readImageVersion(image) : null;
        if (version == null) {
            return deviceType;
        }
        _version = version;
        _versionUpdated = 0L;
        _applicationPage.clear();
        _updaterPage.clear();
        return deviceType % 3 == 2 ? deviceType + 1 : deviceType;
    }

    /** A state line for the diagnostics. */
    String describe() {
        return "firmware " + _version + ", new updater " + _updaterPage.getSize() + " bytes, new application " + _applicationPage.getSize() + " bytes";
    }

    private static void writePart(Page page, SimulatedDevice.Request request, SimulatedDevice.Reply reply) throws java.io.IOException {
        long length = request.args[0];
        if (length < 0 || length > 65536) {
            reply.fail();
            return;
        }
        // the part's bytes follow the request line at once
        byte[] data = request.readBytes((int) length);
        if (!page.write(request.args[1], request.args[2], request.args[4], data)) {
            reply.fail();
        }
    }

    // "SSA-FW <version>\n" at the start of the image
    private static String readImageVersion(byte[] image) {
        int end = 0;
        while (end < image.length && end < 64 && image[end] != '\n') {
            end++;
        }
        if (end >= image.length || image[end] != '\n') {
            return null;
        }
        String line = new String(image, 0, end, StandardCharsets.US_ASCII);
        if (!line.startsWith(IMAGE_HEADER)) {
            return null;
        }
        String version = line.substring(IMAGE_HEADER.length()).trim();
        return version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(\\.[01])?") ? version : null;
    }
}
