package io.cydatro.launcherv1;

import static io.cydatro.launcherv1.TestSupport.onFx;
import static io.cydatro.launcherv1.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.cydatro.launcherv1.component.PackageCard;
import io.cydatro.launcherv1.model.PackageInfo;
import io.cydatro.launcherv1.service.LicenseService;
import io.cydatro.launcherv1.service.PackageService;
import io.cydatro.launcherv1.views.PackagesView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackagesTest {
    /** The test's own licence service, which accepts every key; the real one always refuses. */
    private static final LicenseService ACCEPTING = new LicenseService() {
        @Override
        public boolean validateLicenseOnServer(String licenseKey) {
            return true;
        }
    };

    private static Process stub;

    @TempDir
    Path downloads;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startFx();
        stub = TestSupport.startStub();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        TestSupport.stopStub(stub);
    }

    /** A packages view for the key, filled with its packages and shown, as after a login. */
    private List<PackageCard> showPackages(LicenseService licenseService, String key) throws Exception {
        return showPackages(licenseService, key, new PackageService(ACCEPTING).retrievePackagesInformation(key));
    }

    private List<PackageCard> showPackages(LicenseService licenseService, String key, List<PackageInfo> packages)
            throws Exception {
        return onFx(() -> {
            PackagesView view = new PackagesView(licenseService, downloads.toString());
            view.updatePackages(packages, key);
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 800, 600));
            stage.show();
            return view.lookupAll(".package-card").stream().map(PackageCard.class::cast).toList();
        });
    }

    private static PackageCard card(List<PackageCard> cards, String name) throws Exception {
        return onFx(() -> cards.stream().filter(c -> name.equals(((Label) c.lookup(".label")).getText()))
                .findFirst().orElseThrow());
    }

    /** Presses the card's button and waits until the download ends with the button reading buttonText. */
    private static void download(PackageCard card, String buttonText) throws Exception {
        onFx(() -> {
            card.getUpdateButton().fire();
            return null;
        });
        waitFor(() -> buttonText.equals(card.getUpdateButton().getText()));
    }

    @Test
    void theKeysPackagesAreListedOneCardEach() throws Exception {
        List<String> dataFolder;
        try (Stream<Path> dirs = Files.list(Path.of("stubs", "data"))) {
            dataFolder = dirs.map(d -> d.getFileName().toString()).sorted().toList();
        }
        List<PackageInfo> packages = new PackageService(ACCEPTING).retrievePackagesInformation("list-key");
        assertEquals(dataFolder, packages.stream().map(PackageInfo::getName).toList());
        assertTrue(packages.stream().allMatch(PackageInfo::isNeedsUpdate));

        List<PackageCard> cards = showPackages(ACCEPTING, "list-key");
        assertEquals(dataFolder.size(), cards.size());
        assertEquals("Update Available", cards.get(0).getUpdateButton().getText());
    }

    @Test
    void aRefusedKeyGetsNoPackages() {
        IOException refused = assertThrows(IOException.class,
                () -> new PackageService(new LicenseService()).retrievePackagesInformation("any-key"));
        assertEquals("Invalid license key", refused.getMessage());
    }

    @Test
    void aCardsButtonSavesThePackageAsAZip() throws Exception {
        PackageCard card = card(showPackages(ACCEPTING, "download-key"), "starter-kit");
        // A control changed off the application thread throws there, and the throw ends up here.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        download(card, "Up to Date");
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), uncaught);

        Path zip = downloads.resolve("starter-kit.zip");
        try (ZipFile file = new ZipFile(zip.toFile())) {
            assertNotNull(file.getEntry("readme.txt"));
        }
        assertEquals("File saved to: " + zip.toAbsolutePath(), onFx(() -> card.getDownloadLabel().getText()));
        assertEquals("Current version: 1.2.0", onFx(() -> card.getVersionLabel().getText()));
        assertFalse(card.getUpdateButton().isDisabled());

        PackageInfo after = new PackageService(ACCEPTING).retrievePackagesInformation("download-key").stream()
                .filter(p -> p.getName().equals("starter-kit")).findFirst().orElseThrow();
        assertEquals("1.2.0", after.getCurrentVersion());
        assertFalse(after.isNeedsUpdate());
    }

    @Test
    void aDownloadThatSavesNothingEndsFailedAndCanBeRetried() throws Exception {
        // The licence re-check before the download is refused by the real licence service.
        PackageCard refused = card(showPackages(new LicenseService(), "expired-key"), "starter-kit");
        // The server answers 404 for a package it does not have.
        PackageInfo unknown = new ObjectMapper().readValue("{\"name\":\"unknown\"}", PackageInfo.class);
        PackageCard missing = showPackages(ACCEPTING, "missing-key", List.of(unknown)).get(0);

        for (PackageCard card : List.of(refused, missing)) {
            download(card, "Retry");
            assertFalse(card.getUpdateButton().isDisabled());
            assertFalse(card.getProgressBar().isVisible());
        }
        assertEquals("Error: Expired license or server error", onFx(() -> refused.getDownloadLabel().getText()));
        assertEquals("Error: Failed to download package: unknown", onFx(() -> missing.getDownloadLabel().getText()));
        assertEquals(List.of(), Files.list(downloads).toList());
    }
}
