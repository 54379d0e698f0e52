package io.cydatro.launcherv1;

import io.cydatro.launcherv1.configuration.Config;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/** Starts the stand-in server of stubs/ and runs code on the JavaFX thread. */
final class TestSupport {
    private TestSupport() {
    }

    static Process startStub(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/VendorServerStub.java"));
        command.addAll(List.of(options));
        Process stub = new ProcessBuilder(command).inheritIO().start();
        int port = URI.create(Config.getInstance().getServerUrl()).getPort();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("localhost", port), 200);
                return stub;
            } catch (java.io.IOException notYet) {
                if (!stub.isAlive()) {
                    break;
                }
            }
        }
        stub.destroyForcibly();
        throw new IllegalStateException("the stand-in server did not start");
    }

    static void stopStub(Process stub) throws InterruptedException {
        stub.destroy();
        stub.waitFor(10, TimeUnit.SECONDS);
    }

    static void startFx() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                if (onFx(condition)) {
                    return;
                }
            } catch (IllegalStateException toolkitNotStartedYet) {
                // runLater refuses until the launcher has started JavaFX
            }
        }
        throw new AssertionError("condition not met in time");
    }

    /** The dialog pane of a showing dialog, or null; call on the JavaFX thread. */
    static DialogPane showingDialog() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                return pane;
            }
        }
        return null;
    }
}
