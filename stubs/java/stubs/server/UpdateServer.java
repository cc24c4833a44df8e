/*
 * Stand-in for the update server of the devices: firmware versions and images, device registration,
 * server messages, feature trials and purchases. It answers the form posts of ServerRequestManager on the
 * paths of the program's *_url strings, in the server's reply format: "#OK: <payload>" or "#Error: <code>".
 *
 * It reads from its folder, on every request:
 *   version.txt      the firmware version it offers, "major.minor.build"
 *   updater.bin      the updater (program_type 0), served as it is
 *   application.bin  the main application (program_type 1); the image is built as the line
 *                    "SSA-FW <major.minor.build>.<memory_area>\n" followed by the file, so that the device
 *                    knows the version it runs after the reboot
 *   messages.json    the messages: a JSON array of {"id", "title", "text", "sended"}, "sended" in Unix seconds
 *                    (the file's time when missing)
 * and records there:
 *   reported_versions.properties  device_number=the version the device reported
 *   read_messages.properties      device_number.message_id=the Unix second it was read
 *   trial_requests.properties     device_number.feature_id=the Unix second a trial was asked for
 *
 * It holds no secrets and no trial keys: it registers no device and grants no trial or purchase.
 *
 * Start: java stubs.server.UpdateServer <port> <folder>   (it listens on localhost)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UpdateServer
{
    // Server error codes, as ServerRequestManager.getError maps them
    private static final int ERROR_REFUSED = 0;
    private static final int ERROR_EMPTY_DATA = 2;
    private static final int ERROR_UNKNOWN_PROGRAM_TYPE = 3;
    private static final int ERROR_BIN_NOT_FOUND = 6;

    private static final String FIRMWARE_HEADER = "SSA-FW ";
    private static final long SECONDS_PER_DAY = 24L * 60 * 60;

    private final Path _folder;
    private final HttpServer _server;

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("usage: UpdateServer <port> <folder>");
            System.exit(2);
        }

        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Update server stand-in on http://localhost:" + server.getPort() + "/, folder " + server._folder.toAbsolutePath());
    }

    /** Starts the server on localhost; port 0 takes a free port. */
    public UpdateServer(int port, Path folder) throws IOException
    {
        _folder = folder;

        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    /** Stops taking requests; a reply being sent is finished first (for up to a second). */
    public void stop()
    {
        _server.stop(1);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = readForm(exchange.getRequestBody());

            System.out.println(exchange.getRequestMethod() + " " + path + " " + params);

            String reply = "POST".equals(exchange.getRequestMethod()) ? answer(path, params) : null;

            if (reply == null)
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            System.out.println("  -> " + (reply.length() > 80 ? reply.substring(0, 80) + "..." : reply));

            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream stream = exchange.getResponseBody())
            {
                stream.write(body);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    private String answer(String path, Map<String, String> params) throws IOException
    {
        switch (path)
        {
            case "/api/register":
                // No secret to give: the device stays unregistered
                return has(params, "device_number", "device_type") ? error(ERROR_REFUSED) : error(ERROR_EMPTY_DATA);

            case "/api/update":
                if (params.containsKey("program_type"))
                    return firmwareImage(params);
                if (params.containsKey("device_soft_version"))
                    return reportVersion(params);
                return firmwareVersion(params);

            case "/api/update_email":
                return has(params, "device_number", "email") ? ok("") : error(ERROR_EMPTY_DATA);

            case "/api/user_message":
                return messages(params);

            case "/api/user_message_readed":
                return readMessage(params);

            case "/api/check_features_trial":
                // No trial keys are held, so there is no trial to start on the device
                return has(params, "device_number") ? ok("[]") : error(ERROR_EMPTY_DATA);

            case "/api/get_feature_trial":
                return requestTrial(params);

            case "/api/start_feature_trial":
            case "/api/feature_buy":
                return has(params, "device_number", "feature_id") ? error(ERROR_REFUSED) : error(ERROR_EMPTY_DATA);

            default:
                return null;
        }
    }

    private String firmwareVersion(Map<String, String> params) throws IOException
    {
        if (!has(params, "device_number"))
            return error(ERROR_EMPTY_DATA);

        String version = readVersion();

        return version == null ? error(ERROR_BIN_NOT_FOUND) : ok(version);
    }

    private String firmwareImage(Map<String, String> params) throws IOException
    {
        if (!has(params, "device_number", "device_type", "program_type", "memory_area"))
            return error(ERROR_EMPTY_DATA);

        String programType = params.get("program_type");
        String memoryArea = params.get("memory_area");

        if (!memoryArea.equals("0") && !memoryArea.equals("1"))
            return error(ERROR_EMPTY_DATA);

        byte[] image;

        if (programType.equals("0"))
        {
            image = readFile("updater.bin");
        }
        else if (programType.equals("1"))
        {
            String version = readVersion();
            byte[] application = readFile("application.bin");

            if (version == null || application == null)
                return error(ERROR_BIN_NOT_FOUND);

            byte[] header = (FIRMWARE_HEADER + version + "." + memoryArea + "\n").getBytes(StandardCharsets.US_ASCII);
            image = new byte[header.length + application.length];
            System.arraycopy(header, 0, image, 0, header.length);
            System.arraycopy(application, 0, image, header.length, application.length);
        }
        else
        {
            return error(ERROR_UNKNOWN_PROGRAM_TYPE);
        }

        if (image == null)
            return error(ERROR_BIN_NOT_FOUND);

        // The reply starts with the device type and one separator, which the program cuts off
        return ok(params.get("device_type") + " " + Base64.getEncoder().encodeToString(image));
    }

    private String reportVersion(Map<String, String> params) throws IOException
    {
        if (!has(params, "device_number", "device_soft_version"))
            return error(ERROR_EMPTY_DATA);

        Properties versions = readRecord("reported_versions.properties");
        versions.setProperty(params.get("device_number"), params.get("device_soft_version"));
        writeRecord("reported_versions.properties", versions);

        return ok("");
    }

    private String messages(Map<String, String> params) throws IOException
    {
        if (!has(params, "device_number", "days"))
            return error(ERROR_EMPTY_DATA);

        int days;
        try
        {
            days = Integer.parseInt(params.get("days"));
        }
        catch (NumberFormatException e)
        {
            return error(ERROR_EMPTY_DATA);
        }

        String deviceNumber = params.get("device_number");
        Properties readMessages = readRecord("read_messages.properties");
        long now = System.currentTimeMillis() / 1000;

        JSONArray result = new JSONArray();
        JSONArray messages = readMessages();

        for (int i = 0; i < messages.length(); i++)
        {
            JSONObject message = messages.getJSONObject(i);
            String id = message.get("id").toString();
            long sended = message.has("sended")
                    ? Long.parseLong(message.get("sended").toString())
                    : Files.getLastModifiedTime(_folder.resolve("messages.json")).toMillis() / 1000;
            String readed = readMessages.getProperty(deviceNumber + "." + id, "0");

            // days 0 asks for the messages not read yet, days N for those sent in the last N days
            boolean wanted = days == 0 ? readed.equals("0") : sended >= now - days * SECONDS_PER_DAY;

            if (!wanted)
                continue;

            // The program reads every value as a string
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("title", message.optString("title"));
            item.put("text", message.optString("text"));
            item.put("sended", String.valueOf(sended));
            item.put("readed", readed);
            result.put(item);
        }

        return ok(new JSONObject().put("messages", result).toString());
    }

    private String readMessage(Map<String, String> params) throws IOException
    {
        if (!has(params, "device_number", "message_send_id"))
            return error(ERROR_EMPTY_DATA);

        String id = params.get("message_send_id");
        JSONArray messages = readMessages();
        boolean known = false;

        for (int i = 0; i < messages.length() && !known; i++)
            known = messages.getJSONObject(i).get("id").toString().equals(id);

        if (!known)
            return error(ERROR_EMPTY_DATA);

        Properties readMessages = readRecord("read_messages.properties");
        String key = params.get("device_number") + "." + id;
        if (readMessages.getProperty(key) == null)
        {
            readMessages.setProperty(key, String.valueOf(System.currentTimeMillis() / 1000));
            writeRecord("read_messages.properties", readMessages);
        }

        return ok("");
    }

    private String requestTrial(Map<String, String> params) throws IOException
    {
        if (!has(params, "device_number", "feature_id"))
            return error(ERROR_EMPTY_DATA);

        Properties trialRequests = readRecord("trial_requests.properties");
        trialRequests.setProperty(params.get("device_number") + "." + params.get("feature_id"), String.valueOf(System.currentTimeMillis() / 1000));
        writeRecord("trial_requests.properties", trialRequests);

        // Recorded, but there is no trial key to give
        return error(ERROR_REFUSED);
    }

    private String readVersion() throws IOException
    {
        byte[] version = readFile("version.txt");

        if (version == null)
            return null;

        String value = new String(version, StandardCharsets.UTF_8).trim();

        return value.isEmpty() ? null : value;
    }

    private JSONArray readMessages() throws IOException
    {
        byte[] messages = readFile("messages.json");

        return messages == null ? new JSONArray() : new JSONArray(new String(messages, StandardCharsets.UTF_8));
    }

    private byte[] readFile(String name) throws IOException
    {
        Path file = _folder.resolve(name);

        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private Properties readRecord(String name) throws IOException
    {
        Properties record = new Properties();
        Path file = _folder.resolve(name);

        if (Files.isRegularFile(file))
        {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
            {
                record.load(reader);
            }
        }

        return record;
    }

    private void writeRecord(String name, Properties record) throws IOException
    {
        try (Writer writer = Files.newBufferedWriter(_folder.resolve(name), StandardCharsets.UTF_8))
        {
            record.store(writer, null);
        }
    }

    private static Map<String, String> readForm(InputStream body) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);

        for (String pair : form.split("&"))
        {
            if (pair.isEmpty())
                continue;

            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }

        return params;
    }

    private static boolean has(Map<String, String> params, String... names)
    {
        for (String name : names)
        {
            String value = params.get(name);
            if (value == null || value.isEmpty())
                return false;
        }

        return true;
    }

    private static String ok(String payload)
    {
        return payload.isEmpty() ? "#OK:" : "#OK: " + payload;
    }

    private static String error(int code)
    {
        return "#Error: " + code;
    }
}
