/*
 * Starts the geocoding stub as a child JVM and the JavaFX toolkit, then opens the window through
 * Main.start and works it only through node ids looked up in its scene. Tests type into fields,
 * fire buttons, synthesise double-clicks and run context-menu items. Every UI access goes through
 * onFx, so it runs on the FX thread and the test thread blocks until it has finished. All tests
 * share the one static Stage, and only the clear-cities button is pressed before each test. URLs
 * handed to the browser are checked by polling the file named by BROWSER_LOG.
 */
package zalvenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window as Main opens it, through its controls, with the geocoder and browser stand-ins
 * of stubs/ that the pom points the tests at. Needs a display (Xvfb).
 */
class ZalveNexControllerTest {

    /**
     * Positions of the items in a city cell's context menu, as menu() indexes them.
     */
    private static final int INFO = 0;
    private static final int DELETE = 1;
    private static final int START = 2;
    /**
     * Set once on the FX thread in startWindow and shared by every test; node() looks everything
     * up in its scene.
     */
    private static Stage stage;
    /**
     * The child JVM running the geocoding stub, kept so that stopGeocoder can end it.
     */
    private static Process geocoder;

    /**
     * Like Runnable but allowed to throw checked exceptions, so onFx can hand them back to the
     * calling test.
     */
    interface FxAction {
        void run() throws Exception;
    }

    @BeforeAll
    static void startWindow() throws Exception {
        // A log left by an earlier run could let assertOpened pass on an old URL, so it is removed
        // first. BROWSER_LOG must be set, or Path.of fails on null.
        Files.deleteIfExists(Path.of(System.getenv("BROWSER_LOG")));
        // Launches the single-file source program with this JVM's own java binary. The port is the
        // part after the colon in OPENCAGE_HOST, so localhost:8089 gives 8089.
        geocoder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OpenCageStandIn.java", System.getenv("OPENCAGE_HOST").split(":")[1]).redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, which it does only after the server has
        // started, so the first search cannot race it. Stderr is merged in, so an error line also
        // ends the wait.
        new BufferedReader(new InputStreamReader(geocoder.getInputStream())).readLine();
        // Platform.startup may run only once per JVM. It starts the FX thread without an
        // Application subclass.
        Platform.startup(() -> { });
        // The Stage must be created on the FX thread, so the window is opened through onFx.
        onFx(() -> {
            stage = new Stage();
            new Main().start(stage);
        });
    }

    @AfterAll
    static void stopGeocoder() {
        // Ends the stub's JVM, which would otherwise keep running and hold its port after the
        // tests finish.
        geocoder.destroy();
    }

    @BeforeEach
    void clearCities() throws Exception {
        // Each test starts from an empty city list. The window itself stays open between tests.
        press("clearCitiesButton");
    }

    /** Runs the action on the JavaFX thread and waits for it, dialogs included. */
    static void onFx(FxAction action) throws Exception {
        // Completed from the FX thread with either success or the action's throwable, so an
        // assertion failing inside the action fails the calling test.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        // Throws ExecutionException wrapping any failure and TimeoutException after 60 seconds.
        // Called from the FX thread itself, it would block the very thread that must run the
        // action.
        done.get(60, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        // Unchecked cast to whatever type the caller expects. A wrong type fails with
        // ClassCastException where the result is used, and an unknown id gives null.
        return (T) stage.getScene().lookup("#" + id);
    }

    static String text(String id) {
        return ((Text) node(id)).getText();
    }

    static List<String> cities() {
        // Copies the items, so the test gets a snapshot that later FX changes cannot alter.
        return List.copyOf(((ListView<String>) node("placeListView")).getItems());
    }

    static void press(String id) throws Exception {
        // fire() runs the button's action as a click would, with no layout or mouse needed; it
        // does nothing on a disabled button.
        onFx(() -> ((ButtonBase) node(id)).fire());
    }

    /**
     * Both steps run in one FX task, so the search button sees the new text.
     */
    static void search(String name) throws Exception {
        onFx(() -> {
            ((JFXTextField) node("searchTextField")).setText(name);
            ((ButtonBase) node("searchButton")).fire();
        });
    }

    /** Searches the name and double-clicks each address among the suggestions. */
    static void add(String name, String... addresses) throws Exception {
        search(name);
        // Looked up once; the lambdas below capture it.
        ListView<String> suggestions = node("suggestionsListView");
        // Each address is selected and then double-clicked in its own FX task. A repeated address
        // is clicked again, which the double-click test uses.
        for (String address : addresses) {
            onFx(() -> {
                suggestions.getSelectionModel().select(address);
                // A double click with the primary button: clickCount 2, primary button down,
                // flagged as synthesized, at (0, 0) and with no pick result. The event goes to the
                // ListView, not a cell, so only the selection just made says which address it is.
                suggestions.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                        false, false, false, false, true, false, false, true, false, false, null));
            });
        }
    }

    /** Runs an item of the context menu of the city list's cell that shows the address. */
    static void menu(String address, int item) throws Exception {
        onFx(() -> {
            ListView<String> list = node("placeListView");
            // List cells exist only after CSS and layout have run, so both are forced before the
            // lookup, which could otherwise find no cells.
            list.applyCss();
            list.layout();
            // Cells are reused across items, so the cell is found by the item it shows, not by
            // index. Empty cells have a null item and never match.
            for (Node n : list.lookupAll(".list-cell")) {
                ListCell<?> cell = (ListCell<?>) n;
                if (address.equals(cell.getItem())) {
                    // Needs the cell to have a context menu with at least item + 1 entries;
                    // otherwise the exception fails the test through onFx.
                    MenuItem menuItem = cell.getContextMenu().getItems().get(item);
                    menuItem.fire();
                    return;
                }
            }
            // Reached when no cell shows the address, for instance after it was deleted.
            throw new AssertionError("no cell shows " + address);
        });
    }

    /** Waits for the browser stand-in to record the URL. */
    static void assertOpened(String url) throws Exception {
        Path log = Path.of(System.getenv("BROWSER_LOG"));
        // Polls every 100 ms for about 10 seconds at most, until the log exists and holds the URL
        // as a whole line.
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readAllLines(log).contains(url)); i++) {
            Thread.sleep(100);
        }
        // Checked again after the loop, so a timeout fails with the URL as the message. If the log
        // never appeared, readAllLines throws NoSuchFileException instead.
        assertTrue(Files.readAllLines(log).contains(url), url);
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
        // With no cities, the count reads 0, the start reads "-" and the map button is disabled.
        // The delete and clear tests expect this same state again.
        assertEquals("0", text("cityNumberText"));
        assertEquals("-", text("startingCityText"));
        assertTrue(node("showOnMapButton").isDisabled());
    }

    @Test
    void searchListsTheMatchingPlacesOnceAndClearEmptiesThem() throws Exception {
        JFXTextField field = node("searchTextField");
        ListView<String> suggestions = node("suggestionsListView");
        onFx(() -> {
            field.setText("paris");
            // Firing an ActionEvent on the text field does what pressing Enter would, so a search
            // also starts from the field, not only from the button.
            field.fireEvent(new ActionEvent());
        });
        assertEquals(List.of("Paris, France", "Paris, Texas, United States of America",
                "Paris, Tennessee, United States of America", "Paris, Ontario, Canada"), suggestions.getItems());

        // The same search again still gives four suggestions, not eight, so results replace the
        // list rather than being appended to it.
        press("searchButton");
        assertEquals(4, suggestions.getItems().size());

        press("clearButton");
        assertTrue(suggestions.getItems().isEmpty());

        // A query that matches no place leaves no suggestions.
        search("Atlantis");
        assertTrue(suggestions.getItems().isEmpty());
    }

    @Test
    void doubleClickAddsASuggestionOnce() throws Exception {
        // Paris, France is double-clicked twice but listed once, and the first city added becomes
        // the starting city.
        add("Paris", "Paris, France", "Paris, France", "Paris, Texas, United States of America");

        assertEquals(List.of("Paris, France", "Paris, Texas, United States of America"), cities());
        assertEquals("2", text("cityNumberText"));
        assertEquals("Paris, France", text("startingCityText"));
        assertFalse(node("showOnMapButton").isDisabled());
    }

    @Test
    void aStartingCityComesFirstAndALongNameIsCut() throws Exception {
        add("Paris", "Paris, France", "Paris, Texas, United States of America", "Paris, Tennessee, United States of America");
        // Making a city the start moves it to the front and keeps the others in their order.
        menu("Paris, Tennessee, United States of America", START);

        assertEquals(List.of("Paris, Tennessee, United States of America", "Paris, France",
                "Paris, Texas, United States of America"), cities());
        // The label keeps the first 15 characters and appends "...". "Paris, Tennesse" is 15
        // characters, while the 13-character "Paris, France" is shown in full.
        assertEquals("Paris, Tennesse...", text("startingCityText"));
    }

    @Test
    void infoShowsTheCityOverTheWindowAndItsLinkOpensInTheBrowser() throws Exception {
        add("Paris", "Paris, France");
        menu("Paris, France", INFO);
        StackPane stackPane = node("stackPane");
        // While it is open, the dialog is expected to be the last, topmost child of the stack
        // pane.
        JFXDialog dialog = (JFXDialog) stackPane.getChildren().get(stackPane.getChildren().size() - 1);
        JFXDialogLayout layout = (JFXDialogLayout) dialog.getContent();
        // The grid's children are read by position: the latitude text at 0, the longitude text at
        // 1 and the hyperlink at 3; index 2 is not examined.
        GridPane body = (GridPane) layout.getBody().get(0);

        assertEquals("Paris, France", ((Text) layout.getHeading().get(0)).getText());
        assertEquals("Latitude: 48.8566", ((Text) body.getChildren().get(0)).getText());
        assertEquals("Longitude: 2.3522", ((Text) body.getChildren().get(1)).getText());
        onFx(() -> ((Hyperlink) body.getChildren().get(3)).fire());
        // The query is the address URL-encoded, so ", " becomes %2C+.
        assertOpened("https://www.google.com/maps/search/?api=1&query=Paris%2C+France");

        // The test expects the first action button to close the dialog. The removal may end after
        // this call returns, so it is polled for up to 5 seconds.
        onFx(() -> ((ButtonBase) layout.getActions().get(0)).fire());
        for (int i = 0; i < 50 && stackPane.getChildren().contains(dialog); i++) {
            Thread.sleep(100);
        }
        assertFalse(stackPane.getChildren().contains(dialog));
    }

    @Test
    void deletingTheStartMovesItToTheFirstCityLeft() throws Exception {
        add("Paris", "Paris, France", "Paris, Texas, United States of America");
        // Deleting the starting city makes the first city left the start, shown cut to 15
        // characters.
        menu("Paris, France", DELETE);

        assertEquals(List.of("Paris, Texas, United States of America"), cities());
        assertEquals("1", text("cityNumberText"));
        assertEquals("Paris, Texas, U...", text("startingCityText"));

        menu("Paris, Texas, United States of America", DELETE);
        assertEquals("0", text("cityNumberText"));
        assertEquals("-", text("startingCityText"));
        assertTrue(node("showOnMapButton").isDisabled());
    }

    @Test
    void clearCitiesEmptiesTheList() throws Exception {
        add("Paris", "Paris, France", "Paris, Texas, United States of America");
        press("clearCitiesButton");

        assertTrue(cities().isEmpty());
        assertEquals("0", text("cityNumberText"));
        assertEquals("-", text("startingCityText"));
        assertTrue(node("showOnMapButton").isDisabled());
    }

    @Test
    void findListsTheShortestRoundTripFromTheStart() throws Exception {
        add("Spain", "Madrid, Spain");
        add("Germany", "Berlin, Germany");
        String distanceBefore = text("finalDistance");
        // With only two cities, the test expects find to leave both the order and the distance
        // text as they were.
        press("findButton");
        assertEquals(List.of("Madrid, Spain", "Berlin, Germany"), cities());
        assertEquals(distanceBefore, text("finalDistance"));

        // Five cities in convex position: the shortest round trip goes around them.
        add("France", "Paris, France");
        add("Italy", "Rome, Italy");
        add("Austria", "Vienna, Austria");
        menu("Paris, France", START);
        // An empty iterations field must still let find run to a result.
        onFx(() -> ((JFXTextField) node("iterationsNumberField")).setText(""));
        press("findButton");

        List<String> around = List.of("Paris, France", "Berlin, Germany", "Vienna, Austria", "Rome, Italy", "Madrid, Spain");
        List<String> back = List.of("Paris, France", "Madrid, Spain", "Rome, Italy", "Vienna, Austria", "Berlin, Germany");
        // Either direction around the five cities is accepted, since both have the same length;
        // Paris stays first.
        assertTrue(cities().equals(around) || cities().equals(back), cities().toString());
        // Digits, then optionally a point with one or two digits, then " Km", for example "4321.5
        // Km".
        assertTrue(text("finalDistance").matches("\\d+(\\.\\d{1,2})? Km"), text("finalDistance"));
    }

    @Test
    void theFieldsRefuseWhatTheSearchCannotTake() throws Exception {
        JFXTextField iterations = node("iterationsNumberField");
        JFXTextField mutation = node("mutationRateField");
        onFx(() -> {
            // Each setText is a separate edit: 1234 is kept, 12a and 12345 are refused so 1234
            // stays, and 100 is kept while 101 is refused.
            iterations.setText("1234");
            iterations.setText("12a");
            iterations.setText("12345");
            mutation.setText("100");
            mutation.setText("101");
        });
        assertEquals("1234", iterations.getText());
        assertEquals("100", mutation.getText());
        onFx(() -> {
            // Emptied again because later tests share the same window and fields.
            iterations.setText("");
            mutation.setText("");
        });
    }

    @Test
    void showOnMapOpensTheRoundTripDirections() throws Exception {
        add("Paris", "Paris, France");
        add("Italy", "Rome, Italy");
        add("Spain", "Madrid, Spain");
        press("showOnMapButton");

        // Directions start and end at the starting city, with the other cities as waypoints joined
        // by %7C, the encoded "|".
        assertOpened("https://www.google.com/maps/dir/?api=1&origin=Paris%2C+France"
                + "&waypoints=Rome%2C+Italy%7CMadrid%2C+Spain&destination=Paris%2C+France");
    }
}
