package quavenia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;

public class Population {

    private final TreeMap<Double, Chromosome> population;
    private final Integer maxPop;
    private Integer eliteSize;
    private double currentGenBest;

    public Population(Integer maxPopulation) {
        this.population = new TreeMap<>();
        this.currentGenBest = 0;
        this.maxPop = maxPopulation;
        // Only warns. With no positive size, initialPopulation adds nothing.
        if (this.maxPop <= 0) {
            System.err.println("ALERT: negative (or zero) max population size!");
        }
    }

    public Integer getSize() {
        return this.population.size();
    }

    /**
     * Creates a randomized Chromosome by shuffle a copy of the cityList and
     * adding every Gene to the Chromosome.
     *
     * @param cityList LinkedHashMap containing the cities with their position
     * @return randomized Chromosome containing all the Genes inside the
     * LinkedHashMap
     */
    public Chromosome randomChromosome(LinkedHashMap<Integer, Gene> cityList) {
        Chromosome random = new Chromosome();
        List<Integer> keys = new ArrayList<>(cityList.keySet());
        // Shuffles a copy of the keys, so the order of cityList is left unchanged.
        Collections.shuffle(keys);

        for (Integer key : keys) {
            random.add(cityList.get(key));
        }
        return random;
    }

    /**
     * Adds the same amount of random chromosomes as the maxPopulation in the
     * TreeMap.
     *
     * @param cityList LinkedHashMap containing the cities with their position
     */
    public void initialPopulation(LinkedHashMap<Integer, Gene> cityList) {
        currentGenBest = 0;
        // Runs only on an empty population, so it never mixes with an existing generation.
        if (this.population.isEmpty()) {
            for (int i = 0; i < maxPop; i++) {
                Chromosome tmp = randomChromosome(cityList);
                // Keys are fitness values, so chromosomes with equal fitness replace each other
                // and the population can end up smaller than maxPop.
                population.put(tmp.getFitness(), tmp);
                if (currentGenBest < tmp.getFitness()) {
                    currentGenBest = tmp.getFitness();
                }
            }
            System.err.println("Initial Population created! (" + population.size() + "/" + maxPop + " elements)");
        } else {
            System.err.println("Error: Initial Population called on a not empty population!");
        }
    }

    /**
     * Creates the next generation by calling the method:
     *
     * selection() : creates a list containing the selected best individual
     * recombination() : creates a new generation containing the best parent and
     * the children mutation() : randomly mutate some of the children
     *
     * @param selectionSize Integer indicating the maximum number ok Chromosome
     * to be selected for the next generation
     * @param eliteSize Integer indicating the maximum number of Chromosome to
     * be elected for the next generation
     * @param mutationRate Chance for a mutation to occur
     */
    public void nextGeneration(Integer selectionSize, Integer eliteSize, double mutationRate) {
        // Stored before selection because selection reads and clamps this field.
        this.eliteSize = eliteSize;
        currentGenBest = 0;
        setNewPopulation(mutation(recombination(selection(selectionSize)), mutationRate));
    }

    /**
     * Get the best Chromosome, put simply, the one with the highest fitness
     *
     * @return The best Chromosome
     */
    public Chromosome bestPath() {
        // Throws NoSuchElementException when the population is empty.
        return this.population.get(this.population.lastKey());
    }

    public Chromosome worstPath() {
        return this.population.get(this.population.firstKey());
    }

    public void print() {
        System.out.println(this.population);
    }

    public int size() {
        return this.population.size();
    }

    /**
     * Compute the best distance for the current generation
     *
     * @return the best generation distance in relation to the given city list
     */
    public double getCurrentGenerationBestPath() {
        return this.population.get(currentGenBest).getRouteDistance();
    }

    //<editor-fold defaultstate="collapsed" desc="***Genetic Operations***">
    /**
     * Uses Roulette Selection to create a List of Chromosome (to be)
     *
     * @param selectionSize Integer indicating the maximum number ok Chromosome
     * to be selected for the next generation
     * @return List containing the best population (to be)
     */
    private TreeMap<Double, Chromosome> selection(Integer selectionSize) {
        //select elite//
        this.eliteSize = Integer.min(this.eliteSize, this.population.size());
        TreeMap<Double, Chromosome> selected = new TreeMap<>();
        // Elites are taken from the top and removed from the population, so the roulette below
        // only draws from the remaining ones.
        for (int i = 0; i < this.eliteSize; i++) {
            Map.Entry<Double, Chromosome> elite = this.population.lastEntry();
            selected.put(elite.getKey(), elite.getValue());
            this.population.remove(elite.getKey());
        }
        if (population.isEmpty()) {
            return selected;
        }

        // set selection bar //
        double multiplier = this.population.lastKey();
        Random r = new Random();
        // selection process //
        for (int i = 0; i < selectionSize - this.eliteSize; i++) {
            double randomDouble = r.nextDouble() * multiplier;
            // Because nextDouble() is below 1, the draw stays below lastKey and ceilingKey always
            // finds a key. Each key is picked with odds set by the gap below it. A key drawn twice
            // collapses, so the result can hold fewer than selectionSize entries.
            double selectedKey = this.population.ceilingKey(randomDouble);
            selected.put(selectedKey, this.population.get(selectedKey));
        }
        if (selected.size() > maxPop) {
            //this should never happen
            System.err.println("ALERT: selected size greater then max population!");
        }
        return selected;
    }

    /**
     * Creates a new generation of TreeMap (to be) by recombine the parent file
     * adding the selected child to the parent List
     *
     * @param selected List of Chromosome selected from the previous generation
     * @return New generation (to be)
     */
    private TreeMap<Double, Chromosome> recombination(TreeMap<Double, Chromosome> selected) {
        TreeMap<Double, Chromosome> recombined = new TreeMap<>();
        ArrayList<Chromosome> all = new ArrayList<>(selected.values());
        for (int j = 0; j < all.size(); j++) {
            // Pairs the j-th parent with its mirror from the other end, so every pair is crossed
            // twice in both orders, and with an odd count the middle parent is crossed with
            // itself. Children with equal fitness overwrite one another.
            Chromosome child = combine(all.get(all.size() - j - 1), all.get(j));
            recombined.put(child.getFitness(), child);
            if (currentGenBest < child.getFitness()) {
                currentGenBest = child.getFitness();
            }
        }
        // Added after the children, so a parent replaces a child that has the same fitness.
        recombined.putAll(selected);
        // The parents survive into the new generation, so its best can be one of them.
        for (Double fitness : selected.keySet()) {
            currentGenBest = Double.max(currentGenBest, fitness);
        }
        return recombined;
    }

    /**
     * Combine process of crossover recombination.
     *
     * @param p1 indexed Chromosome of the parents
     * @param p2 indexed other Chromosome to combine
     * @return a new Chromosome combined and random changed between the parents
     */
    private Chromosome combine(Chromosome p1, Chromosome p2) {
        Chromosome childChromosome = new Chromosome();
        Random r = new Random();
        // nextInt throws if p1 is empty.
        int t1 = r.nextInt(p1.size());
        int t2 = r.nextInt(p1.size());
        Integer start = Integer.min(t1, t2);
        Integer end = Integer.max(t1, t2);
        Gene[] child = new Gene[p1.size()];
        Stack<Integer> toSolve = new Stack<>();

        /// copy value of p2 in the child
        for (int i = 0; i < p2.size(); i++) {
            child[i] = p2.get(i);
        }

        //copy value of the first parent between the start and end points in the child
        for (int i = start; i <= end; i++) {
            // The segment bounds are inclusive. Both parents must have the same size. For example,
            // p1 = [A,B,C,D], p2 = [C,A,D,B] and segment 1..2 give the child [C,B,C,B] here.
            child[i] = p1.get(i);
        }

        //search duplicates
        for (int i = start; i <= end; i++) {
            for (int j = start; j <= end; j++) {
                if (p2.get(i).equals(child[j])) {
                    break;
                } else if (j == end) {//never find a duplicate
                    //save to a stack the index of the p2 value missing from the segment
                    toSolve.push(i);
                }
            }
        }

        //travel through a stack if duplicate is find at least once
        while (!toSolve.empty()) {
            //take the position of the duplicate to solve
            Integer tmp = toSolve.pop();
            Gene i = p2.get(tmp);
            Gene j = child[tmp];
            boolean solved = false;
            //travel trough the other parent looking for the duplicates
            while (!solved) {
                for (int c = 0; c < p2.size(); c++) {
                    if (p2.get(c).equals(j)) {
                        if (c >= start && c <= end) {
                            //position is inside the segment, follow the mapping through p1
                            j = p1.get(c);
                            break;
                        } else {
                            //change child with the value that isn't duplicate
                            child[c] = i;
                            solved = true;
                            break;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < child.length; i++) {
            childChromosome.add(new Gene(child[i]));
        }
        return childChromosome;
    }

    /**
     * Create a new Collection of Chromosome by mutating a gene based on a
     * random chance under the mutation rate to mutate
     *
     * @param recombined Collection of offspring
     * @param rate double is threshold for execute mutation
     * @return Collection containing the old offspring and the mutated Genes
     */
    private TreeMap<Double, Chromosome> mutation(TreeMap<Double, Chromosome> recombined, double rate) {
        TreeMap<Double, Chromosome> mutated = new TreeMap<>();
        Random r = new Random();
        for (Chromosome c : recombined.values()) {
            // A rate of 1 or more mutates every chromosome.
            if (r.nextDouble() <= rate) {
                Chromosome mutation = new Chromosome(c);
                //create a segment from start to end
                int t1 = r.nextInt(mutation.size());
                int t2 = r.nextInt(mutation.size());
                Integer start = Integer.min(t1, t2);
                Integer end = Integer.max(t1, t2);
                //reverse the segment
                while (start < end) {
                    mutation.swap(start++, end--);
                }
                if (currentGenBest < mutation.getFitness()) {
                    currentGenBest = mutation.getFitness();
                }
                mutated.put(mutation.getFitness(), mutation);
            }
        }
        // Mutants are added next to their originals. A mutant with an equal fitness key replaces
        // its original.
        recombined.putAll(mutated);
        return recombined;
    }

    /**
     * After making a new generation, put it here.
     *
     * @param mutated new generation (to be)
     */
    private void setNewPopulation(TreeMap<Double, Chromosome> mutated) {
        this.population.clear();
        // Keeps only the highest-fitness entries up to maxPop. The passed map is emptied of the
        // entries taken.
        int i = Integer.min(this.maxPop, mutated.size());
        for (; i > 0; i--) {
            Map.Entry<Double, Chromosome> tmp = mutated.lastEntry();
            mutated.remove(tmp.getKey());
            this.population.put(tmp.getKey(), tmp.getValue());
        }
    }
//</editor-fold>

}
