/*
 * Shows one card per package and, when a card's update action fires, downloads that package as a
 * zip archive into the download directory on a background thread. updatePackages rebuilds the
 * cards, each tied to its package and the license. handlePackageUpdate revalidates the license,
 * requests the file from the server's fetch endpoint and streams it to disk. It reports progress
 * through the task's properties, which the card's bar and label are bound to, and by direct calls
 * on the card. The task ends in succeeded or failed, which relabel the card's button.
 */
package io.cydatro.launcherv1.views;

import io.cydatro.launcherv1.component.PackageCard;
import io.cydatro.launcherv1.configuration.Config;
import io.cydatro.launcherv1.model.PackageInfo;
import io.cydatro.launcherv1.service.LicenseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

public class PackagesView extends VBox {
    private final TilePane packagesContainer;
    private final LicenseService licenseService;
    private final String downloadLocation;
    private static final String FILE_FETCH_ENDPOINT = "/fetch-files";

    public PackagesView(LicenseService licenseService, String downloadLocation) {
        this.licenseService = licenseService;
        this.downloadLocation = downloadLocation;

        setPadding(new Insets(20));
        setSpacing(20);

        packagesContainer = new TilePane();
        packagesContainer.setPrefColumns(2);
        packagesContainer.setHgap(20);
        packagesContainer.setVgap(20);
        // Tracks the view's width minus 40, the 20-pixel padding on each side, so the tiles wrap
        // within the visible area.
        packagesContainer.prefWidthProperty().bind(widthProperty().subtract(40));

        ScrollPane scrollPane = new ScrollPane(packagesContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        getChildren().add(scrollPane);
    }

    public void updatePackages(List<PackageInfo> packages, String license) {
        // Old cards are removed first so repeated calls replace the list; an empty list leaves the
        // grid empty.
        packagesContainer.getChildren().clear();

        for (PackageInfo pkg : packages) {
            PackageCard card = new PackageCard(
                    pkg.getName(),
                    pkg.getCurrentVersion(),
                    pkg.getLatestVersion(),
                    pkg.isNeedsUpdate(),
                    pkg.getDescription()
            );
            // The lambda captures this package, card and license, so each card downloads only its
            // own package.
            card.setOnUpdate(() -> handlePackageUpdate(pkg, card, license));
            packagesContainer.getChildren().add(card);
        }
    }

    private void handlePackageUpdate(PackageInfo pkg, PackageCard card, String licenseKey) {
        Task<Void> downloadTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    // The license is checked again before every download; a rejected key throws
                    // here and reaches the catch below, so the card shows the error and its button
                    // reads Retry.
                    boolean isValid = licenseService.validateLicenseOnServer(licenseKey);
                    if (!isValid) {
                        throw new IOException("Expired license or server error");
                    }

                    // Both query values are URL-encoded as UTF-8, so characters such as & or
                    // spaces in a key or package name stay inside their own parameter.
                    URL url = new URL(
                            Config.getInstance().getServerUrl() + FILE_FETCH_ENDPOINT + "?license="
                                    + URLEncoder.encode(licenseKey, "UTF-8") +
                                    "&package=" + URLEncoder.encode(pkg.getName(), "UTF-8")
                    );

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    // Returns -1 when the server sends no length, which the copy loop below treats
                    // as unknown progress.
                    int contentLength = connection.getContentLength();

                    // Any status other than 200 closes the connection and fails the task before a
                    // file is created.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        throw new IOException("Failed to download package: " + pkg.getName());
                    }

                    File downloadDir = new File(downloadLocation);
                    if (!downloadDir.exists()) {
                        downloadDir.mkdirs();
                    }

                    File outputFile = new File(downloadDir, pkg.getName() + ".zip");
                    // Comparing canonical paths rejects a name whose file would land outside the
                    // download directory; a name such as ../x resolves to x.zip in the parent
                    // directory and fails this check.
                    if (!outputFile.getCanonicalFile().toPath()
                            .startsWith(downloadDir.getCanonicalFile().toPath())) {
                        throw new IOException("Invalid package name: " + pkg.getName());
                    }

                    // FileOutputStream replaces any existing archive of the same name, and
                    // try-with-resources closes both streams even if a read or write throws.
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream fos = new FileOutputStream(outputFile)) {

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        int totalBytesRead = 0;

                        // Progress can only be reported when the server sends a content length
                        boolean isContentLengthKnown = contentLength > 0;

                        while ((bytesRead = in.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;

                            if (isContentLengthKnown) {
                                // Example: with a content length of 10000, after two full
                                // 4096-byte reads the total is 8192, giving progress 0.8192 and a
                                // card percentage of 81 after truncation.
                                double downloadProgress = (double) totalBytesRead / contentLength;
                                updateProgress(downloadProgress, 1);

                                int downloadProgressInPercentage = (int) (downloadProgress * 100);
                                card.updateProgress(downloadProgressInPercentage);
                            }
                        }
                    } finally {
                        // Runs whether the copy finishes or throws, so the connection is released
                        // in both cases.
                        connection.disconnect();
                    }

                    // The card's controls are changed on the application thread, not on this one.
                    Platform.runLater(() -> card.getVersionLabel().setText("Current version: " + pkg.getLatestVersion()));
                    updateMessage("File saved to: " + outputFile.getAbsolutePath());
                    Platform.runLater(() -> card.cancelProgress(false));
                } catch (Exception e) {
                    updateMessage("Error: " + e.getMessage());
                    Platform.runLater(() -> card.cancelProgress(false));
                    // Rethrown so that the task fails and the card offers a retry.
                    throw e;
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // Like failed, this runs on the application thread, here after call returns
                // normally.
                card.getUpdateButton().setText("Up to Date");
            }

            @Override
            protected void failed() {
                card.getUpdateButton().setText("Retry");
            }
        };
        // Binding before the thread starts lets the card's bar and label follow every progress and
        // message update of this task, which Task applies on the application thread.
        card.getProgressBar().progressProperty().bind(downloadTask.progressProperty());
        card.getDownloadLabel().textProperty().bind(downloadTask.messageProperty());
        new Thread(downloadTask).start();
    }
}
