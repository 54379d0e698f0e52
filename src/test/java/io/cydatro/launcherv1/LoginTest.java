package io.cydatro.launcherv1;

import static io.cydatro.launcherv1.TestSupport.onFx;
import static io.cydatro.launcherv1.TestSupport.showingDialog;
import static io.cydatro.launcherv1.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.cydatro.launcherv1.views.LoginView;

import java.util.ArrayList;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {

    @BeforeAll
    static void startFx() {
        TestSupport.startFx();
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /** The login view of the app, started as the launcher starts it. */
    private static LoginView startApp() throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            new CydaTroLauncherApplication().start(stage);
            return (LoginView) stage.getScene().getRoot();
        });
    }

    private static String validate(LoginView login, String key) throws Exception {
        onFx(() -> {
            login.getLicenseField().setText(key);
            login.getValidateButton().fire();
            return null;
        });
        waitFor(() -> !login.getValidateButton().isDisabled());
        return onFx(() -> login.getStatusLabel().getText());
    }

    private static String popupText() throws Exception {
        return onFx(() -> showingDialog() == null ? null : showingDialog().getContentText());
    }

    @Test
    void aKeyIsRefusedAndShownInThePopupAndResetClearsTheForm() throws Exception {
        Process stub = TestSupport.startStub();
        try {
            LoginView login = startApp();
            assertEquals("Please enter a valid license key.", validate(login, "   "));
            assertNull(popupText());

            assertEquals("Invalid license key", validate(login, "ABCD-1234"));
            waitFor(() -> showingDialog() != null);
            assertEquals("Invalid license key", popupText());

            onFx(() -> {
                login.reset();
                return null;
            });
            assertEquals("", login.getLicenseField().getText());
            assertEquals("Please enter your license key to continue", login.getStatusLabel().getText());
            assertFalse(login.getProgressBar().isVisible());
        } finally {
            TestSupport.stopStub(stub);
        }
    }

    @Test
    void anUnreachableServerIsReportedAsAnError() throws Exception {
        LoginView login = startApp();
        assertEquals("Error validating license", validate(login, "ABCD-1234"));
        waitFor(() -> showingDialog() != null);
        assertEquals("Error validating license: Connection refused", popupText());
    }
}
