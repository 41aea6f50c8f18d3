package zalvenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the window as Main opens it, through its controls. Needs a display (Xvfb).
 */
class ZalveNexControllerTest {

    private static Stage stage;

    @BeforeAll
    static void startWindow() throws Exception {
        Platform.startup(() -> { });
        onFx(() -> {
            stage = new Stage();
            new Main().start(stage);
            return null;
        });
    }

    /** Runs the action on the JavaFX thread and waits for it, dialogs included. */
    static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    @Test
    void startOpensTheWindowWithEveryControl() {
        assertEquals("Itinerary Finder", stage.getTitle());
        assertTrue(stage.isShowing());
        assertFalse(stage.isResizable());
        for (String id : new String[]{"stackPane", "searchTextField", "iterationsNumberField", "mutationRateField", "searchButton",
            "findButton", "clearButton", "clearCitiesButton", "placeListView", "suggestionsListView", "distanceNumberText", "finalDistance"}) {
            assertNotNull(node(id), id);
        }
        assertEquals("0", ((Text) node("cityNumberText")).getText());
        assertEquals("-", ((Text) node("startingCityText")).getText());
        assertTrue(((JFXButton) node("showOnMapButton")).isDisabled());
    }
}
