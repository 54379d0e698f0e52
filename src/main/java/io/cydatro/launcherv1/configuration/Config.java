package io.cydatro.launcherv1.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from the config.properties resource.
 */
public class Config {
    private static Config instance;

    private final Properties properties = new Properties();

    private Config() throws IOException {
        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            if (in == null) {
                throw new IOException("config.properties not found");
            }
            properties.load(in);
        }
    }

    public static synchronized Config getInstance() throws IOException {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public String getServerUrl() {
        return properties.getProperty("server.url");
    }
}
