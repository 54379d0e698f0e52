/*
 * Shows one package as a card: name, version line, description, a download text label and an
 * update button with a hidden progress bar and percentage label beneath it. setOnUpdate wires the
 * button so a click reveals the progress widgets, disables the button and then runs the caller's
 * action; cancelProgress hides them again and sets the button's state. updateProgress changes only
 * the percentage text; the bar's value and the download text are set by callers through the
 * getters.
 */
package io.cydatro.launcherv1.component;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class PackageCard extends VBox {
    private final Label nameLabel;
    private final Label versionLabel;
    private final Label descriptionLabel;
    private final Label percentageLabel;
    private final Label downloadLabel;
    private final Button updateButton;
    private final ProgressBar progressBar;

    public PackageCard(String name, String currentVersion, String latestVersion, boolean needsUpdate, String description) {

        setPadding(new Insets(15));
        setSpacing(10);
        getStyleClass().add("package-card");
        setStyle("-fx-background-color: white; -fx-border-color: #ddd; -fx-border-radius: 5; -fx-background-radius: 5;");
        
        nameLabel = new Label(name);
        nameLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: black;");
        
        // Example: current "1.2", latest "1.3", needsUpdate true gives "Version: 1.2 (Latest:
        // 1.3)"; with needsUpdate false the latest version is not shown.
        String versionText = "Version: " + currentVersion;
        if (needsUpdate) {
            versionText += " (Latest: " + latestVersion + ")";
        }
        versionLabel = new Label(versionText);
        versionLabel.setStyle("-fx-text-fill: #666666;");
        
        descriptionLabel = new Label(description);
        descriptionLabel.setWrapText(true);
        descriptionLabel.setStyle("-fx-text-fill: #333333;");
        
        // Starts empty; callers fill it through getDownloadLabel.
        downloadLabel = new Label("");
        downloadLabel.setWrapText(true);
        // With wrapping on, this preferred width makes long download text break over several
        // lines.
        downloadLabel.setPrefWidth(150);
        downloadLabel.setStyle("-fx-text-fill: #333333;");
        
        VBox labelBox = new VBox(5);
        labelBox.setAlignment(Pos.TOP_LEFT);
        labelBox.getChildren().addAll(nameLabel, versionLabel, descriptionLabel, downloadLabel);
        labelBox.setMaxWidth(Double.MAX_VALUE);
        
        // Begins at 0 and hidden; it becomes visible only when the update button is clicked.
        progressBar = new ProgressBar(0);
        progressBar.setVisible(false);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setMaxHeight(10);
        
        // Placeholder shown until the first updateProgress; cancelProgress resets the text to it.
        percentageLabel = new Label("Loading...");
        percentageLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666666;");
        percentageLabel.setVisible(false);
        
        VBox progressBox = new VBox(3);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.getChildren().addAll(progressBar, percentageLabel);
        
        // The button stays enabled in both states; needsUpdate changes only its text.
        updateButton = new Button(needsUpdate ? "Update Available" : "Up to Date");
        updateButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
        
        VBox buttonBox = new VBox(5);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.getChildren().addAll(updateButton, progressBox);

        getChildren().addAll(labelBox, buttonBox);

        // This sets a grow constraint on the card itself, which takes effect only when the card's
        // parent is a VBox.
        VBox.setVgrow(this, Priority.ALWAYS);
    }

    /**
     * Each call replaces the previous handler. On click the progress widgets appear and the button
     * is disabled before action runs, synchronously, on the JavaFX thread.
     */
    public void setOnUpdate(Runnable action) {
        updateButton.setOnAction(e -> {
            progressBar.setVisible(true);
            updateButton.setDisable(true);
            percentageLabel.setVisible(true);
            action.run();
        });
    }

    /**
     * true keeps the button disabled after hiding the progress widgets; false enables it again.
     */
    public void cancelProgress(boolean isButtonShouldBeDisabled) {
        progressBar.setVisible(false);
        percentageLabel.setText("Loading...");
        percentageLabel.setVisible(false);
        updateButton.setDisable(isButtonShouldBeDisabled);
    }


    /**
     * Posted through runLater so it can be called from a download thread; 42 displays "42%", and
     * values are not clamped.
     */
    public void updateProgress(int progress) {
        Platform.runLater(() -> {
            percentageLabel.setText(progress + "%");
        });
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Button getUpdateButton() {
        return updateButton;
    }

    public Label getDownloadLabel() {
        return downloadLabel;
    }
    
    public Label getPercentageLabel() {
        return percentageLabel;
    }

    public Label getVersionLabel() {
        return versionLabel;
    }
}
