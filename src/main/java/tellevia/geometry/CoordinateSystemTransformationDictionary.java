/*
 * Indexes coordinate system transformations three ways, so a caller can look one up by its source
 * and target, or list every transformation into or out of a given system. put writes each
 * transformation into all three maps, and remove deletes it from all three, pruning inner maps
 * that become empty. The three views stay in step only while changes go through these two methods.
 * The inner maps are keyed by CoordinateSystem, whose equality compares only the SRS name, so two
 * system objects with the same name share entries.
 */
package tellevia.geometry;

import tellevia.util.Pair;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class CoordinateSystemTransformationDictionary {
    /**
     * Primary index: one transformation per (source, target) pair.
     */
    private Map<Pair<CoordinateSystem,CoordinateSystem>, 
                CoordinateSystemTransformation> transMap;

    /**
     * Keyed by target system; each inner map goes from source system to the transformation.
     */
    private Map<CoordinateSystem, 
                Map<CoordinateSystem, CoordinateSystemTransformation>> targetMap;

    /**
     * Keyed by source system; each inner map goes from target system to the transformation.
     */
    private Map<CoordinateSystem, 
                Map<CoordinateSystem, CoordinateSystemTransformation>> sourceMap;

    public CoordinateSystemTransformationDictionary() {
        transMap = new HashMap<Pair<CoordinateSystem,CoordinateSystem>, 
            CoordinateSystemTransformation>();

        targetMap = new HashMap<CoordinateSystem, 
            Map<CoordinateSystem, CoordinateSystemTransformation>>();

        sourceMap = new HashMap<CoordinateSystem, 
            Map<CoordinateSystem, CoordinateSystemTransformation>>();
    }

    public void put(CoordinateSystemTransformation trans) {
        CoordinateSystem sourceCS, targetCS;
        sourceCS = trans.getSourceCS();
        targetCS = trans.getTargetCS();
        transMap.put(new Pair<CoordinateSystem,CoordinateSystem>(sourceCS, targetCS), trans);

        {
            // The inner map is created the first time this target is seen; a later transformation
            // from the same source to this target overwrites the earlier entry.
            Map<CoordinateSystem, CoordinateSystemTransformation> t = targetMap.get(targetCS);
            if (t == null) {
                t = new HashMap<CoordinateSystem, CoordinateSystemTransformation>();
                targetMap.put(targetCS, t);
            }
            t.put(sourceCS,trans);
        }

        {
            Map<CoordinateSystem, CoordinateSystemTransformation> s = sourceMap.get(sourceCS);
            if (s == null) {
                s = new HashMap<CoordinateSystem, CoordinateSystemTransformation>();
                sourceMap.put(sourceCS, s);
            }
            s.put(targetCS, trans);
        }
    }

    /**
     * Returns null when nothing is stored under this pair.
     */
    public CoordinateSystemTransformation get(CoordinateSystem sourceCS, CoordinateSystem targetCS) {
        return transMap.get(new Pair<CoordinateSystem,CoordinateSystem>(sourceCS,targetCS));
    }

    /**
     * Returns the stored inner map itself (source to transformation), or null when nothing targets
     * this system. Edits made through it bypass the other two indexes.
     */
    public Map<CoordinateSystem, CoordinateSystemTransformation> getTransTo(CoordinateSystem targetCS) {
        return targetMap.get(targetCS);
    }

    public Map<CoordinateSystem, CoordinateSystemTransformation> getTransFrom(CoordinateSystem sourceCS) {
        return sourceMap.get(sourceCS);
    }

    public CoordinateSystemTransformation remove(CoordinateSystemTransformation trans) {
        CoordinateSystem sourceCS, targetCS;
        sourceCS = trans.getSourceCS();
        targetCS = trans.getTargetCS();

        CoordinateSystemTransformation removed = 
            transMap.remove(new Pair<CoordinateSystem,CoordinateSystem>(sourceCS,targetCS));
        // Only a hit in the pair index leads on to the side maps. A transformation that was never
        // put returns null and leaves every map unchanged.
        if (removed == null) return null;

        {
            Map<CoordinateSystem, CoordinateSystemTransformation> s = sourceMap.get(sourceCS);
            assert s != null;
            s.remove(targetCS);
            // Drops the inner map once it is empty, so getTransFrom returns null rather than an
            // empty map.
            if (s.isEmpty()) {
                sourceMap.remove(sourceCS);
            }
        }

        {
            Map<CoordinateSystem, CoordinateSystemTransformation> t = targetMap.get(targetCS);
            assert t != null;
            t.remove(sourceCS);
            if (t.isEmpty()) {
                targetMap.remove(targetCS);
            }
        }

        return removed;
    }

    @Override
    public CoordinateSystemTransformationDictionary clone() {
        CoordinateSystemTransformationDictionary ret =
            new CoordinateSystemTransformationDictionary();
        for (CoordinateSystemTransformation trans: transMap.values()) {
            ret.put(trans);
        }
        return ret;
    }

    /**
     * Prints each pair, then the source index, then the target index, so the three views can be
     * compared side by side.
     */
    public void debugPrint(PrintStream out) {
        for (CoordinateSystemTransformation trans: transMap.values()) {
            out.println("[" + trans.getSourceCS().getSrsName() + "] " +
                               "-> " +
                        "[" + trans.getTargetCS().getSrsName() + "]");
        }

        for (Map.Entry<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> s: sourceMap.entrySet()) {
            out.println("sourceMap[" + s.getKey().getSrsName() + "]");
            for (CoordinateSystem t: s.getValue().keySet()) {
                out.println(" -> [" + t.getSrsName() + "]");
            }
        }

        for (Map.Entry<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> t: targetMap.entrySet()) {
            out.println("targetMap[" + t.getKey().getSrsName() + "]");
            for (CoordinateSystem s: t.getValue().keySet()) {
                out.println(" <- [" + s.getSrsName() + "]");
            }
        }
    }
}
