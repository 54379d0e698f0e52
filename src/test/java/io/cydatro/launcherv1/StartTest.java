package io.cydatro.launcherv1;

import static io.cydatro.launcherv1.TestSupport.onFx;
import static io.cydatro.launcherv1.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.cydatro.launcherv1.views.LoginView;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void entryPointShowsTheLoginViewInTheLauncherWindow() throws Exception {
        Process stub = TestSupport.startStub();
        try {
            Thread launcher = new Thread(() -> {
                try {
                    EntryPoint.main(new String[0]);
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
            launcher.setDaemon(true);
            launcher.start();

            waitFor(() -> Window.getWindows().stream().anyMatch(Window::isShowing));
            Stage stage = onFx(() -> (Stage) Window.getWindows().get(0));
            assertEquals("CydaTro Desktop Launcher", stage.getTitle());
            assertEquals(800, stage.getScene().getWidth());
            assertEquals(600, stage.getScene().getHeight());
            LoginView login = (LoginView) stage.getScene().getRoot();
            assertEquals(System.getProperty("user.home") + "/Downloads/CydaTro", login.getDownloadLocation());
        } finally {
            TestSupport.stopStub(stub);
        }
    }
}
