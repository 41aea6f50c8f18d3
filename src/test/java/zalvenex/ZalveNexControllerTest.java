package zalvenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the window as Main opens it, through its controls. Needs a display (Xvfb).
 */
class ZalveNexControllerTest {

    private static Stage stage;
    private static Process geocoder;

    @BeforeAll
    static void startWindow() throws Exception {
        // The geocoder stand-in, on the port that the pom hands the tests in OPENCAGE_HOST.
        geocoder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OpenCageStandIn.java", System.getenv("OPENCAGE_HOST").split(":")[1]).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(geocoder.getInputStream())).readLine();
        Platform.startup(() -> { });
        onFx(() -> {
            stage = new Stage();
            new Main().start(stage);
            return null;
        });
    }

    @AfterAll
    static void stopGeocoder() {
        geocoder.destroy();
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

    @Test
    void searchListsTheMatchingPlacesOnceAndClearEmptiesThem() throws Exception {
        JFXTextField field = node("searchTextField");
        ListView<String> suggestions = node("suggestionsListView");
        onFx(() -> {
            field.setText("paris");
            field.fireEvent(new ActionEvent());
            return null;
        });
        assertEquals(List.of("Paris, France", "Paris, Texas, United States of America",
                "Paris, Tennessee, United States of America", "Paris, Ontario, Canada"), suggestions.getItems());

        onFx(() -> {
            ((JFXButton) node("searchButton")).fire();
            return null;
        });
        assertEquals(4, suggestions.getItems().size());

        onFx(() -> {
            ((JFXButton) node("clearButton")).fire();
            return null;
        });
        assertTrue(suggestions.getItems().isEmpty());

        onFx(() -> {
            field.setText("Atlantis");
            ((JFXButton) node("searchButton")).fire();
            return null;
        });
        assertTrue(suggestions.getItems().isEmpty());
    }
}
