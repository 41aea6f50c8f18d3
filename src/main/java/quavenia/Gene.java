/*
 * Holds one city as an immutable name with latitude and longitude. equals and hashCode both use
 * all three fields, so two Genes are the same key in a hashed collection only when the name and
 * both coordinates match exactly.
 */
package quavenia;

import java.util.Objects;

/**
 * A city of the route: a named place with its position in degrees.
 */
public class Gene {

    final String name;
    final double latitude;
    final double longitude;

    public Gene(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Gene(Gene other) {
        this(other.name, other.latitude, other.longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Gene)) {
            return false;
        }
        Gene g = (Gene) o;
        // Coordinates are compared with == and no tolerance, so a city whose position differs in
        // the last digit is a different Gene.
        return name.equals(g.name) && latitude == g.latitude && longitude == g.longitude;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, latitude, longitude);
    }

    @Override
    public String toString() {
        // Because only the name is printed, a Chromosome prints as a list of city names such as
        // [A, B], which the tests compare against.
        return name;
    }
}
