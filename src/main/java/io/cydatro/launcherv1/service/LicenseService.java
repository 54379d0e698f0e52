package io.cydatro.launcherv1.service;

import io.cydatro.launcherv1.configuration.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LicenseService {
    private static final String LICENSE_VALIDATION_ENDPOINT = "/validate-license";

    /**
     * True only when the server answers 200. A connection failure is thrown to the caller.
     */
    public boolean validateLicenseOnServer(String licenseKey) throws IOException {
        URL url = new URL(Config.getInstance().getServerUrl() + LICENSE_VALIDATION_ENDPOINT + "?license="
                + URLEncoder.encode(licenseKey, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }
}
