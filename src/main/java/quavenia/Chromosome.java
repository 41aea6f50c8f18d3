package quavenia;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A route: the order in which the cities are visited, returning to the first at the end.
 */
public class Chromosome {

    private final ArrayList<Gene> route;

    public Chromosome() {
        this.route = new ArrayList<>();
    }

    public Chromosome(Chromosome other) {
        this.route = new ArrayList<>(other.route);
    }

    public void add(Gene gene) {
        route.add(gene);
    }

    public Gene get(int index) {
        return route.get(index);
    }

    public int size() {
        return route.size();
    }

    public void swap(int i, int j) {
        Collections.swap(route, i, j);
    }

    /**
     * Length in km of the round trip, the leg from the last city back to the first included.
     */
    public double getRouteDistance() {
        double distance = 0;
        for (int i = 0; i < route.size(); i++) {
            distance += distance(route.get(i), route.get((i + 1) % route.size()));
        }
        return distance;
    }

    /**
     * Great-circle distance in km between two cities (haversine formula).
     */
    private static double distance(Gene from, Gene to) {
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /**
     * Grows as the route gets shorter.
     */
    public double getFitness() {
        return 1 / getRouteDistance();
    }

    @Override
    public String toString() {
        return route.toString();
    }
}
