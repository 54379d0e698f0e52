/*
 * Starts the JavaFX launcher. start builds the license, package and version-check services, runs
 * one update check, then shows a login view in an 800x600 window. When the login view reports a
 * validated key, the window switches to the packages view and a background task fetches that key's
 * package list. On success the task fills the packages view; on failure it returns to the login
 * view with the error text and re-enables its validate button. The views and services are fields
 * set in start, which the callback and fetchPackages read later.
 */
package io.cydatro.launcherv1;

import io.cydatro.launcherv1.model.PackageInfo;
import io.cydatro.launcherv1.service.LicenseService;
import io.cydatro.launcherv1.service.PackageService;
import io.cydatro.launcherv1.service.VersionCheckerService;
import io.cydatro.launcherv1.views.LoginView;
import io.cydatro.launcherv1.views.PackagesView;
import io.cydatro.launcherv1.views.ValidationPopup;

import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class CydaTroLauncherApplication extends Application {
    private Scene mainScene;
    /**
     * One popup instance is shared: LoginView receives it, and onError shows messages through it.
     */
    private final ValidationPopup popup = new ValidationPopup();
    private VersionCheckerService versionChecker;
    private PackageService packageService;
    private LicenseService licenseService;
    private LoginView loginView;
    private PackagesView packagesView;
    
    /**
     * Downloads folder under the user's home, with a fixed slash separator, e.g.
     * /home/u/Downloads/CydaTro.
     */
    private final String downloadLocation = System.getProperty("user.home") + "/Downloads/CydaTro";

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        HostServices hostServices = getHostServices();
        licenseService = new LicenseService();
        // PackagesView gets the same LicenseService instance at construction below, so both share
        // one license state.
        packageService = new PackageService(licenseService);
        versionChecker = new VersionCheckerService(primaryStage, hostServices);
        // Runs before any view exists, on the calling thread, which here is the JavaFX application
        // thread; a slow server can hold startup for up to its 5 s connect and 5 s read timeouts.
        versionChecker.startVersionChecking();
        loginView = new LoginView(downloadLocation, popup);
        packagesView = new PackagesView(licenseService, downloadLocation);
        
        // Set up license validation callbacks
        loginView.setOnLicenseValidated(new LoginView.OnLicenseValidated() {
            @Override
            public void onSuccess() throws IOException {
                Scene scene = loginView.getScene();
                // The switch happens before the fetch starts, so the packages view is visible
                // while the task runs; the failure handler switches back.
                scene.setRoot(packagesView);
                // The key as LoginView validated it: the field's text, trimmed.
                fetchPackages(loginView.getLicenseField().getText().trim());
            }

            @Override
            public void onError(String message) {
                popup.show(message);
            }
        });
        
        // loginView is this scene's root, so loginView.getScene() in onSuccess returns mainScene.
        mainScene = new Scene(loginView, 800, 600);
        primaryStage.setTitle("CydaTro Desktop Launcher");
        primaryStage.setScene(mainScene);
        primaryStage.show();
    }

    private void fetchPackages(String licenseKey) {
        // call() runs off the JavaFX thread; Task delivers the succeeded and failed handlers on
        // the JavaFX thread, so they may touch nodes.
        Task<List<PackageInfo>> fetchTask = new Task<>() {
            @Override
            protected List<PackageInfo> call() throws Exception {
                return packageService.retrievePackagesInformation(licenseKey);
            }
        };

        fetchTask.setOnSucceeded(e -> {
            List<PackageInfo> packages = fetchTask.getValue();
            packagesView.updatePackages(packages, licenseKey);
            mainScene.setRoot(packagesView);
        });

        fetchTask.setOnFailed(e -> {
            mainScene.setRoot(loginView);
            // A failure whose exception has no message shows "Error fetching packages: null".
            loginView.getStatusLabel().setText("Error fetching packages: " + fetchTask.getException().getMessage());
            loginView.getValidateButton().setDisable(false);
        });

        new Thread(fetchTask).start();
    }
}
