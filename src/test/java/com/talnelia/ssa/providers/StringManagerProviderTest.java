package com.talnelia.ssa.providers;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringManagerProviderTest {

    @Test
    void returnsStringsPrefixesUrlsWithTheServerAddressAndGivesEmptyForMissingKeys() {
        String previous = System.getProperty("ssa.server.url");
        System.setProperty("ssa.server.url", "http://server.test:9000/");
        try {
            StringManagerProvider provider = new StringManagerProvider();
            provider.setLanguage(0);

            assertEquals("#OK:", provider.getString("register_ok_response_header"));
            String registerUrl = provider.getString("register_url");
            assertTrue(registerUrl.startsWith("http://server.test:9000/"), registerUrl);
            assertTrue(registerUrl.length() > "http://server.test:9000/".length(), registerUrl);
            assertEquals("", provider.getString("no_such_key"));
        } finally {
            if (previous == null) {
                System.clearProperty("ssa.server.url");
            } else {
                System.setProperty("ssa.server.url", previous);
            }
        }
    }

    @Test
    void deviceCommandHeadersCanBeToldApart() throws Exception {
        Properties strings = new Properties();
        try (InputStream stream = StringManagerProvider.class.getResourceAsStream("/com/talnelia/ssa/res/values/strings.xml")) {
            strings.loadFromXML(stream);
        }
        ArrayList<String> headers = new ArrayList<>();
        for (String key : strings.stringPropertyNames()) {
            if (!key.endsWith("_command_header")) {
                continue;
            }
            String header = strings.getProperty(key);
            headers.add(header);
            assertFalse(header.isEmpty(), key);
            assertFalse("complete".contains(header) || "failure".contains(header), key);
            String request = strings.getProperty(key.substring(0, key.length() - "_header".length()));
            if (request != null) {
                assertTrue(request.startsWith(header), key);
            }
        }
        for (String header : headers) {
            for (String other : headers) {
                assertTrue(header == other || !other.contains(header), header + " in " + other);
            }
        }
    }
}
