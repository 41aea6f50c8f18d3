/*
 * Checks the route model and the genetic search. One test runs Population for 200 generations over
 * six shuffled cities on a circle and expects the circle order's length. The others pin the
 * haversine round-trip distances, and show that swapping cities reorders a copy and lowers its
 * fitness.
 */
package quavenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import org.junit.jupiter.api.Test;

class PopulationTest {

    /**
     * Builds a Chromosome holding the genes in argument order; with no arguments it is empty.
     */
    private static Chromosome route(Gene... genes) {
        Chromosome c = new Chromosome();
        for (Gene g : genes) {
            c.add(g);
        }
        return c;
    }

    @Test
    void findsTheShortestRoundTripAsTheControllerDrivesIt() {
        // Six cities on a circle: the shortest round trip visits them in the circle's order.
        Gene[] circle = new Gene[6];
        for (int i = 0; i < circle.length; i++) {
            double angle = Math.toRadians(60 * i);
            // Points 60 degrees apart on a circle of radius 10 degrees around (0, 0): C0 sits at
            // latitude 0, longitude 10, and C1 at latitude 8.66, longitude 5.
            circle[i] = new Gene("C" + i, 10 * Math.sin(angle), 10 * Math.cos(angle));
        }
        // Keys 0 to 5 map to copies of C3, C0, C5, C1, C4, C2, so the insertion order the
        // population starts from is not the circle order.
        int[] shuffled = {3, 0, 5, 1, 4, 2};
        LinkedHashMap<Integer, Gene> genes = new LinkedHashMap<>();
        for (int i = 0; i < shuffled.length; i++) {
            genes.put(i, new Gene(circle[shuffled[i]]));
        }
        Population population = new Population(200);
        population.initialPopulation(genes);
        for (int i = 0; i < 200; i++) {
            population.nextGeneration(200, 50, 0.01);
            // The elites survive, so the generation's best is the best path so far.
            assertEquals(population.bestPath().getRouteDistance(), population.getCurrentGenerationBestPath());
        }
        Chromosome best = population.bestPath();

        // route(circle) visits C0 to C5 in order, the perimeter. The 1e-6 tolerance allows for the
        // same legs being summed from another start or in the other direction.
        assertEquals(route(circle).getRouteDistance(), best.getRouteDistance(), 1e-6);
        Set<String> visited = new HashSet<>();
        for (int i = 0; i < best.size(); i++) {
            visited.add(best.get(i).toString());
        }
        // Six distinct names show that each city appears once, so a short distance cannot come
        // from dropping cities.
        assertEquals(6, visited.size());
    }

    @Test
    void routeDistanceIsTheGreatCircleRoundTrip() {
        Gene a = new Gene("A", 0, 0);
        Gene b = new Gene("B", 0, 1);
        Gene c = new Gene("C", 1, 1);
        // One degree of a great circle on the 6371 km sphere is 111.19 km; the diagonal C-A is 157.25 km.
        assertEquals(2 * 111.195, route(a, b).getRouteDistance(), 0.01);
        assertEquals(111.195 + 111.195 + 157.249, route(a, b, c).getRouteDistance(), 0.01);
        // Rome to Paris, about 1106 km along the great circle.
        assertEquals(2 * 1106, route(new Gene("Rome", 41.9028, 12.4964), new Gene("Paris", 48.8566, 2.3522)).getRouteDistance(), 2);
    }

    @Test
    void aShorterRouteIsFitterAndSwapReordersIt() {
        Gene a = new Gene("A", 0, 0);
        Gene b = new Gene("B", 0, 1);
        Gene c = new Gene("C", 1, 1);
        Gene d = new Gene("D", 1, 0);
        Chromosome square = route(a, b, c, d);
        Chromosome crossed = new Chromosome(square);
        // The copy constructor gives crossed its own list, so swapping positions 1 and 2 leaves
        // square untouched, as the next two asserts check.
        crossed.swap(1, 2);

        assertEquals("[A, C, B, D]", crossed.toString());
        assertEquals("[A, B, C, D]", square.toString());
        // On the one-degree square, A-B-C-D walks the four sides of about 111 km each, while
        // A-C-B-D crosses both diagonals. Fitness is 1/distance, so the shorter square has the
        // larger fitness.
        assertTrue(square.getFitness() > crossed.getFitness());
    }
}
