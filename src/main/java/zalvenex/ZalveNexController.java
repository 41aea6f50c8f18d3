/*
 * Runs the itinerary window. A typed address is geocoded through OpenCage on a worker thread into
 * up to six suggestions, and double-clicking a suggestion adds it to the itinerary. The itinerary
 * is held in two lists kept in step by index: placeList holds Place objects and
 * observablePlaceList holds their addresses for the view. The find action copies the places into
 * genes, runs a genetic search on another thread behind a modal progress dialog, and rewrites both
 * lists in the best order, rotated to begin at the starting city. The map action turns that order
 * into a round-trip directions link opened through the host services.
 */
package zalvenex;

import com.byteowls.jopencage.JOpenCageGeocoder;
import com.byteowls.jopencage.model.JOpenCageForwardRequest;
import com.byteowls.jopencage.model.JOpenCageResponse;
import com.byteowls.jopencage.model.JOpenCageResult;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.controlsfx.dialog.ProgressDialog;

import quavenia.Chromosome;
import quavenia.Gene;
import quavenia.Population;

public class ZalveNexController implements Initializable{

    /**
     * Shared by every search task; initialize may point it at another host over plain HTTP before
     * any search runs.
     */
    private final JOpenCageGeocoder geocoder = new JOpenCageGeocoder("YOUR_OPENCAGE_API_KEY");
    public HostServices hostServices;    
    /**
     * Address of the itinerary's first stop, or "-" when there is none; findButtonPressed matches
     * it against gene names to rotate the result.
     */
    String startingCity;
    
    @FXML
    private StackPane stackPane;
    @FXML
    JFXTextField searchTextField;
    @FXML
    JFXTextField iterationsNumberField;
    @FXML
    JFXTextField mutationRateField; 
    @FXML
    JFXButton searchButton;
    @FXML
    JFXButton findButton;
    @FXML
    JFXButton clearButton;
    @FXML
    JFXButton clearCitiesButton;
    @FXML
    JFXButton showOnMapButton;
    
    
    @FXML
    JFXListView placeListView;
    /**
     * Addresses shown in placeListView, one for each entry of placeList at the same index.
     */
    private ObservableList<String> observablePlaceList;
    private final ArrayList<Place> placeList = new ArrayList<>();
    
    @FXML
    JFXListView suggestionsListView;
    /**
     * Suggestion addresses shown in suggestionsListView; placeSuggestions holds the matching Place
     * objects in the same order, so a selected row index finds its Place.
     */
    private ObservableList<String> observableSuggestionsList;
    private final ArrayList<Place> placeSuggestions = new ArrayList<>();
    
    @FXML
    Text cityNumberText;
    @FXML
    Text startingCityText;
    @FXML
    Text distanceNumberText;
    @FXML
    Text finalDistance;
    
    /**
     * The search worker fills this list and a runLater block drains it, so suggestions are added
     * to the observable list on the UI thread.
     */
    private final ArrayList<String> suggestionsToAdd = new ArrayList<>();
 
    @FXML
    public void clearCitiesPressed(){
        // Uses setStartingCity(-1) because any non-negative index would read from the now-empty
        // placeList.
        observablePlaceList.clear();   
        placeList.clear();
        placeListView.setItems(observablePlaceList);
        cityNumberText.setText("0");
        setStartingCity(-1);
        showOnMapButton.setDisable(true);
    }
    
    @FXML
    public void findButtonPressed(){
        // With fewer than three places the handler returns and leaves the lists and distance text
        // unchanged.
        if(observablePlaceList.size()<3)
            return;
        int iterations=1000;
        try {
            // Falls back to 1000 when the field is empty; the field's listener admits at most four
            // digits, so any non-empty text parses.
            iterations = Integer.parseInt(iterationsNumberField.getText());
        }catch(NumberFormatException e){
            System.out.println("No valid iterations number, using 1000");
        }
        
        // The default is the smaller of 1/n and 0.01: with 50 places 1/50 = 0.02, so 0.01 is used,
        // and with 200 places it is 0.005. A typed value is a percentage, so 5 becomes 0.05.
        double mutation_rate = Double.min(1.0/observablePlaceList.size(), 0.01);
        try {
            mutation_rate = Double.parseDouble(mutationRateField.getText());
            mutation_rate = mutation_rate/100;
            System.out.println("Mutation rate: "+mutation_rate);
        }catch(NumberFormatException e){
            System.out.println("Using the default mutation rate");
        } 
        
        // The same size of 200 is passed again to nextGeneration inside the task.
        Population population = new Population(200);
        
        // Genes are keyed by list position and named by address, and placeByName maps those names
        // back to places. suggestionClicked never adds a duplicate address, so each name has
        // exactly one entry.
        LinkedHashMap<Integer, Gene> genes = new LinkedHashMap<>();
        LinkedHashMap<String, Place> placeByName = new LinkedHashMap<>();
        for(int i=0; i<placeList.size(); i++){
            genes.put(i, new Gene(placeList.get(i).address, placeList.get(i).latLng.lat, placeList.get(i).latLng.lng));
            placeByName.put(placeList.get(i).address, placeList.get(i));
        }
        
        Task task = createTaskItinerary(population,genes,iterations, mutation_rate);
        ProgressDialog dialog = new ProgressDialog(task);
        dialog.setTitle("Searching...");
        dialog.setHeaderText("Searching for the best itinerary...");
        // The task runs on its own thread while showAndWait blocks this handler until the dialog
        // closes, so the code below reads the population only after the search has ended.
        new Thread(task).start();
        dialog.showAndWait();
        
        // Both lists are rebuilt from the best path; if the starting city is not found they stay
        // empty.
        placeList.clear();
        observablePlaceList.clear();
        
        //rotate the best path so that it begins at the starting city
        Chromosome bestPath = population.bestPath();
        // At most two decimals are kept, so 1234.567 is shown as "1234.57 Km".
        finalDistance.setText(new DecimalFormat("#.##").format(bestPath.getRouteDistance())+" Km");
        ArrayList<Place> tmpPlace = new ArrayList<>();
        ArrayList<String> tmpString = new ArrayList<>();
        int index = -1;
        // Genes before the starting city are collected in tmpPlace and tmpString and appended
        // after the tail, so the path B,C,A,D with start A becomes A,D,B,C.
        for(int i=0; i<bestPath.size(); i++){
            if(startingCity.equals(bestPath.get(i).toString())){
                index=i;
                break;
            }
            tmpPlace.add(placeByName.get(bestPath.get(i).toString()));
            tmpString.add(bestPath.get(i).toString());
        }
        if(index>=0){
            for(int i=index; i<bestPath.size(); i++){
            placeList.add(placeByName.get(bestPath.get(i).toString()));
            observablePlaceList.add(bestPath.get(i).toString()); 
            }
            placeList.addAll(tmpPlace);
            observablePlaceList.addAll(tmpString);
            placeListView.setItems(observablePlaceList);
            System.out.println("FINAL BEST PATH: "+population.bestPath());
            System.out.println("FINAL WORST PATH: "+ population.worstPath());
        } else {
            System.err.println("Starting city not setted!");
        }
        
    }
    
        
    /**
     * Builds the worker for the genetic search. It seeds the population from the genes and then
     * runs the requested number of generations, publishing a message and a progress fraction
     * before each step for the dialog to show.
     */
    private Task createTaskItinerary(Population population, LinkedHashMap<Integer, Gene> genes, int iterations, double mutation_rate){
        return new Task(){
            @Override
            protected Void call() throws Exception{
                population.initialPopulation(genes);
                updateMessage("Number of generations: "+0+"\nBest path: "+new DecimalFormat("#.##").format(population.bestPath().getRouteDistance())+ " Km, Current gen: "+new DecimalFormat("#.##").format(population.getCurrentGenerationBestPath()) + "Km\n  " );
                // Keeps the initial message on screen for half a second before the generations
                // start.
                Thread.sleep(500);
                for(int i=0; i<iterations;i++){
                    updateMessage("Number of generations: "+i+"\nBest path: "+new DecimalFormat("#.##").format(population.bestPath().getRouteDistance())+ " Km, Current gen: "+new DecimalFormat("#.##").format(population.getCurrentGenerationBestPath()) + "Km\n  " );
                    // Progress is i out of iterations, so with 1000 iterations the last update is
                    // 999/1000. With 0 iterations the loop is skipped and only the seeded
                    // population is used.
                    updateProgress(i, iterations);
                    population.nextGeneration(200, 50, mutation_rate);
                }
                return null;
            }
        };
    }
    
    @FXML
    public void clearButtonPressed(){
        clearSuggestions();
    }
    
    @FXML
    public void searchButtonPressed(){
        clearSuggestions();
        setSuggestions(searchTextField.getText());
    }
    
    @FXML 
    public void onEnter(){
        clearSuggestions();
        setSuggestions(searchTextField.getText());
    }
    
    @FXML
    public void suggestionClicked(MouseEvent event){
        // Only a primary-button double-click on a selected row adds a place.
        if(event.getButton().equals(MouseButton.PRIMARY)){
            if(event.getClickCount()==2){
                if(suggestionsListView.getSelectionModel().isEmpty()){
                    return;
                }
                int i = suggestionsListView.getSelectionModel().getSelectedIndex(); 
                // A duplicate address is ignored, but the list view and the map button are still
                // refreshed.
                if(!observablePlaceList.contains(placeSuggestions.get(i).toString())){
                    observablePlaceList.add(placeSuggestions.get(i).address);
                    placeList.add(placeSuggestions.get(i));
                    // The first place added becomes the starting city.
                    if(placeList.size()==1){
                        setStartingCity(0);
                    }
                    // The counter is stored only as text, so it is updated by parsing and
                    // rewriting it.
                    cityNumberText.setText(String.valueOf((Integer.parseInt(cityNumberText.getText()))+1));
                }
                placeListView.setItems(observablePlaceList);
                showOnMapButton.setDisable(false);
            }
        }
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // OPENCAGE_HOST (host:port) points the geocoder at a plain-HTTP server, such as the stand-in in stubs/.
        if(System.getenv("OPENCAGE_HOST") != null){
            geocoder.setHost(System.getenv("OPENCAGE_HOST"));
            geocoder.setHttpsEnabled(false);
        }
        // Restores the previous text after any edit that is not at most four digits, so the field
        // holds 0 to 9999 or nothing.
        iterationsNumberField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(!newValue.matches("\\d*") || newValue.length()>4) {
                    iterationsNumberField.setText(oldValue);
                }
            }
        });
        
        mutationRateField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Starts above the limit so that non-numeric text is rejected. Empty text counts
                // as 1, so the field can be cleared. Digit strings over 100, or too long to parse
                // as an int, are undone too: "150" reverts, while "" and "25" are kept.
                int newIntValue=101;
                try{
                    newIntValue = Integer.parseInt(newValue);
                }
                catch(NumberFormatException e){
                    if(newValue.isEmpty())
                        newIntValue=1;
                }
                finally{
                    if(!newValue.matches("\\d*") || newIntValue>100) {
                            mutationRateField.setText(oldValue);
                    }
                }
            }
        });
        
        observablePlaceList = FXCollections.observableArrayList();
        observableSuggestionsList = FXCollections.observableArrayList();
        
        //set specific content for each point on the main list
        placeListView.setCellFactory(lv -> { 
            ListCell<String> cell = new ListCell<>();
            ContextMenu contextMenu = new ContextMenu();

            MenuItem startItem = new MenuItem();
            startItem.textProperty().bind(Bindings.format("Make \"%s\" the starting city", cell.itemProperty()));
            startItem.setOnAction(event -> {
                int i = placeListView.getItems().indexOf(cell.getItem());
                setStartingCity(i);
            });
                
            MenuItem infoItem = new MenuItem();
            infoItem.textProperty().bind(Bindings.format("Info \"%s\"", cell.itemProperty()));
            infoItem.setOnAction(event -> {
                int i = placeListView.getItems().indexOf(cell.getItem());
                //CREATE LAYOUT
                JFXDialogLayout content = new JFXDialogLayout();
                // Reads the address, coordinates and link from placeList at the same index as the
                // clicked row.
                content.setHeading(new Text(placeList.get(i).address));
                //BODY
                GridPane dialogPane = new GridPane();
                dialogPane.setHgap(10);
                dialogPane.setVgap(10); 
                Text infoLat = new Text("Latitude: "+placeList.get(i).latLng.lat);
                Text infoLng = new Text("Longitude: "+placeList.get(i).latLng.lng);
                Text infoGeneric = new Text("Look at it on Google Maps:");
                infoGeneric.setUnderline(true);
                Hyperlink link = new Hyperlink(placeList.get(i).link);
                link.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent t) {
                        // Opens the place's Google Maps search link through the host services set
                        // by Main.
                        hostServices.showDocument(link.getText());
                    }
                });      
                dialogPane.add(infoLat, 0, 0);
                dialogPane.add(infoLng, 0, 1);
                dialogPane.add(infoGeneric, 0, 2);
                dialogPane.add(link, 1, 2);
                content.setBody(dialogPane);
                //CLOSE
                JFXDialog dialog = new JFXDialog(stackPane, content, JFXDialog.DialogTransition.CENTER);
                JFXButton button = new JFXButton(" OK ");
                button.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        dialog.close();
                    }
                });
                content.setActions(button);
                dialog.show();
            });
            
            MenuItem deleteItem = new MenuItem();
            deleteItem.textProperty().bind(Bindings.format("Delete \"%s\"", cell.itemProperty()));
            deleteItem.setOnAction(event -> {
                int i = placeListView.getItems().indexOf(cell.getItem());
                // Removes the entry at the same index from the view's list and from placeList so
                // the two stay aligned.
                placeListView.getItems().remove(i);
                String removed = placeList.remove(i).address;
                if(observablePlaceList.isEmpty()){
                    showOnMapButton.setDisable(true);
                }
                // If the deleted place was the start, the place now at index 0 becomes the start,
                // or "-" if none are left.
                if(removed.equals(startingCity)){
                    if(placeList.isEmpty()){
                        setStartingCity(-1);
                    }
                    else
                        setStartingCity(0);
                }
                cityNumberText.setText(String.valueOf((Integer.parseInt(cityNumberText.getText()))-1));
            });

            contextMenu.getItems().addAll(infoItem, deleteItem, startItem);

            cell.textProperty().bind(cell.itemProperty());

            // Empty rows get no context menu, so right-clicking them shows nothing.
            cell.emptyProperty().addListener((obs, wasEmpty, isNowEmpty) -> {
                if (isNowEmpty) {
                    cell.setContextMenu(null);
                } else {
                    cell.setContextMenu(contextMenu);
                }
            });
            return cell ;
        });  
    }
    
    /**
     * Index -1 clears the start and shows "-". Any other index makes that place the start and
     * rotates both lists so it comes first: index 2 of A,B,C,D gives C,D,A,B. Labels over 18
     * characters are cut to 15 characters plus "...".
     */
    public void setStartingCity(int index){
        if(index<0){
            startingCity = "-";
            startingCityText.setText("-");
        }   
        else{
            startingCity = placeList.get(index).address;
            if(startingCity.length()>18) {
                startingCityText.setText(startingCity.substring(0, 15) + "...");
            } else {
                startingCityText.setText(placeList.get(index).address);
            }
            
            // The sublists are copied into tmp before placeList.clear(), because subList views of
            // a list are no longer valid after the list is changed.
            ArrayList<Place> tmp = new ArrayList<>();
            tmp.addAll(placeList.subList(index, placeList.size()));
            tmp.addAll(placeList.subList(0, index));
            placeList.clear();
            observablePlaceList.clear();
            for(Place p : tmp){
                placeList.add(p);
                observablePlaceList.add(p.address); 
            }
        }
    }
    
    public HostServices getHostServices() {
        return hostServices;
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }
    
    private void clearSuggestions(){
        placeSuggestions.clear();
        observableSuggestionsList.clear();
        suggestionsListView.setItems(observableSuggestionsList);
    }
    
    //Search places matching the address and put them on the Suggestions list     
    private void setSuggestions(String address){
        // Blocks the UI handler until the geocoding task ends. On failure the exception is only
        // printed and no suggestions are added, because the runLater step is never reached.
        Task task = createTaskSearch(address);
        ProgressDialog dialog = new ProgressDialog(task);
        dialog.setTitle("Searching...");
        dialog.setHeaderText("Searching for cities...");
        new Thread(task).start();
        dialog.showAndWait(); 
        if(task.getException()!=null)
            System.err.println("Errore: " + task.getException());
    }
    
    private Task createTaskSearch(String address){
        return new Task(){
            @Override
            protected Void call() throws Exception {
                // Asks for at most six results without deduplication or annotations.
                JOpenCageForwardRequest request = new JOpenCageForwardRequest(address);
                request.setNoDedupe(true);
                request.setLimit(6); 
                request.setNoAnnotations(true); // no annotations needed in the results
                final JOpenCageResponse response = geocoder.forward(request);
                
                if(response.getResults().isEmpty())
                    System.err.println("Errore: Nessuna localit\u00e0 trovata!");
                else
                    for (final JOpenCageResult r : response.getResults()) {
                        Place place = new Place(r.getFormatted(), r.getGeometry().getLat(), r.getGeometry().getLng(), getLink(r));
                        // Skips addresses already in the suggestion view, and adds each new place
                        // to placeSuggestions in the same order as suggestionsToAdd so the indices
                        // line up with the view.
                        if(!observableSuggestionsList.contains(place.toString())){
                            suggestionsToAdd.add(place.toString());
                            placeSuggestions.add(place);
                        }
                    }
                // Posts the list update to the FX thread; call() returns without waiting for it to
                // run.
                Platform.runLater (new Runnable() {
                    @Override
                    public void run() {
                        for(String place: suggestionsToAdd)
                            observableSuggestionsList.add(place);
                        suggestionsListView.setItems(observableSuggestionsList);
                        suggestionsToAdd.clear();
                    }
                });
                 return null;
            }
        };
    }
    
    /**
     * Uses the same encoding as Place and puts the address in the query of a Google Maps search
     * URL, so "Rome, Italy" gives query=Rome%2C+Italy.
     */
    private String getLink(JOpenCageResult r){
            String result = r.getFormatted();
            result = result.replace(" ", "+");
            result = result.replace(",", "%2C");
            return "https://www.google.com/maps/search/?api=1&query="+result;
    }
    
    @FXML
    public void showOnMapPressed(){
        hostServices.showDocument(getLinkFromList());
    }
    
    /**
     * Builds a round trip: the first place is both origin and destination, and the other places
     * become waypoints joined by %7C, the encoded "|". For A,B,C the parameters are
     * &origin=A&waypoints=B%7CC&destination=A. placeList must not be empty.
     */
    private String getLinkFromList(){
            String parameters = "";
            parameters = parameters.concat("&origin="+placeList.get(0).URLaddress);
            parameters = parameters.concat("&waypoints=");
            for(int i=1; i<placeList.size(); i++){
                System.err.println(placeList.get(i).URLaddress);
                parameters = parameters.concat(placeList.get(i).URLaddress);
                if(i<placeList.size()-1)
                    parameters = parameters.concat("%7C"); 
            } 
            parameters = parameters.concat("&destination="+placeList.get(0).URLaddress);
            return "https://www.google.com/maps/dir/?api=1"+parameters;
    }
}
