/*
 * Starts the JavaFX application: it loads the FXML layout, passes the platform's host services to
 * the controller so it can open web links, and shows a fixed-size window.
 */
package zalvenex;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {
    
    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("ZalveNexFXML.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);
        // The controller only exists after load() has run, and it needs host services before any
        // link or map button is used.
        ZalveNexController controller = loader.getController();
        controller.setHostServices(getHostServices());
        stage.setScene(scene);
        stage.setTitle("Itinerary Finder"); 
        stage.setResizable(false);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
