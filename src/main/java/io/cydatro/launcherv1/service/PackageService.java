package io.cydatro.launcherv1.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.cydatro.launcherv1.configuration.Config;
import io.cydatro.launcherv1.model.PackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class PackageService {
    private static final String PACKAGES_ENDPOINT = "/packages";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final LicenseService licenseService;

    public PackageService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Lists the packages the key may download. A refused key or a non-200 answer throws.
     */
    public List<PackageInfo> retrievePackagesInformation(String licenseKey) throws IOException {
        if (!licenseService.validateLicenseOnServer(licenseKey)) {
            throw new IOException("Invalid license key");
        }

        URL url = new URL(Config.getInstance().getServerUrl() + PACKAGES_ENDPOINT + "?license="
                + URLEncoder.encode(licenseKey, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Failed to fetch packages: HTTP " + responseCode);
            }
            try (InputStream in = connection.getInputStream()) {
                return objectMapper.readValue(in, new TypeReference<List<PackageInfo>>() {});
            }
        } finally {
            connection.disconnect();
        }
    }
}
