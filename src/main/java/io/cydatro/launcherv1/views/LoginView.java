/*
 * Collects a license key, checks it against the server on a background thread and reports the
 * outcome through a registered callback. The constructor builds the controls once. Pressing the
 * button runs validateLicense, which disables the button and starts a JavaFX Task that calls
 * LicenseService. Its success and failure handlers run on the JavaFX application thread, update
 * the controls and notify the callback. The callback is only told of a result if it was registered
 * with setOnLicenseValidated before the task finishes, and reset returns the form to its starting
 * state.
 */
package io.cydatro.launcherv1.views;

import io.cydatro.launcherv1.service.LicenseService;

import java.io.IOException;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class LoginView extends VBox {
    private TextField licenseField;
    private ProgressBar progressBar;
    private Label statusLabel;
    private Button validateButton;
    private final String downloadLocation;
    private final ValidationPopup popup;
    private final LicenseService licenseService;

    /**
     * Set through setOnLicenseValidated; while it is null, a result changes only this view's own
     * controls.
     */
    private OnLicenseValidated callback;

    public LoginView(String downloadLocation, ValidationPopup popup) {
        this.downloadLocation = downloadLocation;
        this.popup = popup;
        // Each view creates its own LicenseService rather than receiving one.
        this.licenseService = new LicenseService();
        setupUI();
    }

    private void setupUI() {
        setSpacing(20);
        setPadding(new Insets(40));
        setAlignment(Pos.CENTER);
        setStyle("-fx-background-color: white;");

        Label locationLabel = new Label("Files will be downloaded to: " + downloadLocation);
        locationLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #666;");

        VBox licenseContainer = new VBox(5);
        Label licenseLabel = new Label("License Key");
        licenseLabel.setStyle("-fx-font-size: 14px;");

        licenseField = new TextField();
        licenseField.setPromptText("Enter your license key");
        licenseField.setPrefWidth(300);
        licenseField.setStyle("-fx-padding: 10px; -fx-font-size: 14px;");

        licenseContainer.getChildren().addAll(licenseLabel, licenseField);

        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(300);
        progressBar.setVisible(false);

        statusLabel = new Label("Please enter your license key to continue");
        statusLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #666;");

        validateButton = new Button("Validate License");
        validateButton.setStyle(
                "-fx-background-color: #4CAF50; " +
                        "-fx-text-fill: white; " +
                        "-fx-padding: 10 20; " +
                        "-fx-font-size: 14px; " +
                        "-fx-cursor: hand;"
        );

        validateButton.setOnAction(event -> validateLicense());

        getChildren().addAll(
                locationLabel,
                licenseContainer,
                progressBar,
                statusLabel,
                validateButton
        );

        // Runs after the children are added, so each of the five gets 5 pixels above and below in
        // addition to the 20-pixel spacing.
        for (Node node : getChildren()) {
            VBox.setMargin(node, new Insets(5, 0, 5, 0));
        }
    }

    public void setOnLicenseValidated(OnLicenseValidated callback) {
        this.callback = callback;
    }

    private void validateLicense() {
        // Trimming makes a key of only spaces count as empty, so it returns before any task is
        // started and leaves the button enabled.
        String licenseKey = licenseField.getText().trim();
        if (licenseKey.isEmpty()) {
            statusLabel.setText("Please enter a valid license key.");
            return;
        }

        // The button stays disabled while the task runs, so a second click cannot start a parallel
        // check; only an invalid key, a failure or reset enables it again.
        validateButton.setDisable(true);
        progressBar.setVisible(true);
        statusLabel.setText("Validating license...");

        // call runs on the worker thread, so it touches no controls and only returns a Boolean for
        // the handlers below.
        Task<Boolean> validationTask = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                boolean isValid = licenseService.validateLicenseOnServer(licenseKey);
                if (!isValid) {
                    updateMessage("Invalid license or server error");
                    return false;
                }
                updateMessage("License valid. Logged In...");
                return true;
            }
        };

        // A valid key leaves the button disabled and the status at "Validating license...",
        // handing control to onSuccess.
        validationTask.setOnSucceeded(event -> {
            progressBar.setVisible(false);
            if (validationTask.getValue()) {
                if (callback != null) {
                    try {
                        callback.onSuccess();
                    } catch (IOException ex) {
                        // onSuccess may throw IOException, which this handler lambda cannot
                        // declare, so it is rethrown unchecked.
                        throw new RuntimeException(ex);
                    }
                }
            } else {
                validateButton.setDisable(false);
                statusLabel.setText("Invalid license key");
                if (callback != null) {
                    callback.onError("Invalid license key");
                }
            }
        });

        // Runs when call throws, for example when the server call raises an exception, and appends
        // that exception's message to the text given to onError.
        validationTask.setOnFailed(event -> {
            progressBar.setVisible(false);
            validateButton.setDisable(false);
            statusLabel.setText("Error validating license");
            if (callback != null) {
                callback.onError("Error validating license: " + validationTask.getException().getMessage());
            }
        });

        Thread thread = new Thread(validationTask);
        // As a daemon thread it does not keep the JVM running if the application exits mid-check.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Restores the empty field, the initial prompt and the enabled button; after a successful
     * validation this is the only code here that enables the button again.
     */
    public void reset() {
        licenseField.clear();
        progressBar.setVisible(false);
        validateButton.setDisable(false);
        statusLabel.setText("Please enter your license key to continue");
    }

    public TextField getLicenseField() {
        return licenseField;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Label getStatusLabel() {
        return statusLabel;
    }

    public Button getValidateButton() {
        return validateButton;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public ValidationPopup getPopup() {
        return popup;
    }

    /**
     * onSuccess carries no data; onError receives a readable message for the user.
     */
    public interface OnLicenseValidated {
        void onSuccess() throws IOException;
        void onError(String message);
    }
}
