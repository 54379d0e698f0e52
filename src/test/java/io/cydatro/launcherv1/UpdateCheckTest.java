package io.cydatro.launcherv1;

import static io.cydatro.launcherv1.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.cydatro.launcherv1.service.VersionCheckerService;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateCheckTest {

    @BeforeAll
    static void startFx() {
        TestSupport.startFx();
    }

    private static DialogPane checkAgainst(String latestVersion) throws Exception {
        Process stub = TestSupport.startStub("--latest-version", latestVersion);
        try {
            onFx(() -> {
                new VersionCheckerService(new Stage(), null).startVersionChecking();
                return null;
            });
            // The dialog is posted to the JavaFX thread before the check returns.
            return onFx(TestSupport::showingDialog);
        } finally {
            TestSupport.stopStub(stub);
        }
    }

    @Test
    void onlyANewerVersionShowsTheUpdateRequiredDialog() throws Exception {
        assertNull(checkAgainst("1.0.0"));

        DialogPane dialog = checkAgainst("2.0.0");
        assertNotNull(dialog);
        assertEquals("Update Required", onFx(() -> ((Stage) dialog.getScene().getWindow()).getTitle()));
        assertEquals("Version 2.0.0 Available", dialog.getHeaderText());
    }
}
