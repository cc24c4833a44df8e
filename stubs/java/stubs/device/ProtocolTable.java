/*
 * Stand-in for the firmware of the SSA devices: the devices' command table.
 * The codes are not held here: they are read from the program's own string resource, the same table the program sends
 * with (entries "<name>_command_header" give the code of command <name>, "<name>_command" its request format).
 */
package stubs.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProtocolTable {
    /** Where the program keeps its strings on the classpath. */
    public static final String STRINGS_RESOURCE = "/com/talnelia/ssa/res/values/strings.xml";

    private static final String HEADER_SUFFIX = "_command_header";

    private final Map<String, String> _namesByCode = new HashMap<>();
    private final Map<String, String> _codesByName = new HashMap<>();

    /** Reads the table from a strings file, or from the classpath when {@code stringsFile} is null. */
    public static ProtocolTable load(String stringsFile) throws IOException {
        Properties strings = new Properties();
        try (InputStream input = stringsFile != null ? new FileInputStream(stringsFile) : ProtocolTable.class.getResourceAsStream(STRINGS_RESOURCE)) {
            if (input == null) {
                throw new IOException("The program's strings (" + STRINGS_RESOURCE + ") are not on the classpath");
            }
            strings.loadFromXML(input);
        }
        return new ProtocolTable(strings);
    }

    ProtocolTable(Properties strings) {
        for (String key : strings.stringPropertyNames()) {
            if (key.endsWith(HEADER_SUFFIX)) {
                String name = key.substring(0, key.length() - HEADER_SUFFIX.length());
                String code = strings.getProperty(key).trim();
                _namesByCode.put(code, name);
                _codesByName.put(name, code);
            }
        }
    }

    /** The command name (e.g. "get_device_id") of a request code, or null. */
    public String getName(String code) {
        return _namesByCode.get(code);
    }

    /** The request code of a command name, or null. */
    public String getCode(String name) {
        return _codesByName.get(name);
    }
}
