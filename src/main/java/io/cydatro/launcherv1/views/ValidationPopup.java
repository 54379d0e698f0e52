package io.cydatro.launcherv1.views;

import javafx.scene.control.Alert;

/**
 * Shows license validation messages in a plain dialog. Nothing is built until show is called.
 */
public class ValidationPopup {

    public void show(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("License Validation");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.show();
    }
}
