/*
 * Asks the server once whether this client version is current. It sends a GET to the configured
 * server URL plus /check-update, with the fixed client version as a query parameter, and reads the
 * JSON reply as a VersionResponse. If an update is available it shows a warning dialog with the
 * server's message and download link, and pressing OK exits the application. Network and parse
 * errors are only printed, so startup continues.
 */
package io.cydatro.launcherv1.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.cydatro.launcherv1.configuration.Config;
import io.cydatro.launcherv1.model.VersionResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class VersionCheckerService {
    private static final String CLIENT_VERSION_CHECK_ENDPOINT = "/check-update";
    /**
     * Sent as the version query parameter, giving the query string "?version=1.0.0".
     */
    private static final String CURRENT_CLIENT_VERSION = "1.0.0";
    
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Stage primaryStage;
    private final HostServices hostServices;

    public VersionCheckerService(Stage primaryStage, HostServices hostServices) {
        this.primaryStage = primaryStage;
        this.hostServices = hostServices;
    }

    /**
     * Performs a single check, synchronously, on the caller's thread.
     */
    public void startVersionChecking() {
            checkClientVersion();
            
    }

    private void checkClientVersion() {
        try {
            URL url = new URL(Config.getInstance().getServerUrl() + CLIENT_VERSION_CHECK_ENDPOINT + "?version=" + CURRENT_CLIENT_VERSION);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            // Both limits are 5000 ms, so an unreachable or stalled server costs up to about ten
            // seconds.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            // Status 400 or above reads the error stream, so an error body is parsed too; if that
            // stream is null, the reader fails and the catch below handles it.
            InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                VersionResponse response = objectMapper.readValue(reader, VersionResponse.class);
                
                if (response != null && response.isUpdateAvailable()) {
                    showUpdateRequiredDialog(response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdateRequiredDialog(VersionResponse response) {
        // The check may run on any thread, so the dialog is built and shown on the JavaFX thread.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Update Required");
            alert.setHeaderText("Version " + response.getLatestVersion() + " Available");
            
            VBox content = new VBox(10);
            content.getChildren().add(new Label(response.getMessage()));
            
            Hyperlink downloadLink = new Hyperlink(response.getDownloadLink());
            // HostServices opens the link with the platform's default handler, such as the
            // browser.
            downloadLink.setOnAction(e -> hostServices.showDocument(response.getDownloadLink()));
            content.getChildren().add(downloadLink);
            
            alert.getDialogPane().setContent(content);
            alert.getButtonTypes().setAll(ButtonType.OK);
            
            // showAndWait blocks this runLater task until the dialog closes; an OK result ends the
            // JavaFX application.
            alert.showAndWait().ifPresent(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    Platform.exit();
                }
            });
        });
    }
}
