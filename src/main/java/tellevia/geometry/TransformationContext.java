package tellevia.geometry;

import tellevia.util.EqualChecker;
import tellevia.util.LogWriter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Context class for coordinate system transformation.
 * A {@link TransformationContext} works as a Facade class for transformation:
 * the class uplift its internal structures up to the high level APIs.
 *
 */
public class TransformationContext {
    private TransformationType transformationType;
    private CoordinateSystem targetCoord;
    /**
     * Enumeration to control coordinate system transformation.
     *
     */
    public enum TransformationType {
	/** Does not use coordinate transformation at all. */
	NoConv,
	/** Performs coordinate transformation. */
	Conv,
	/**
	 * Performs coordinate transformation to an explicitly specified
	 * coordinate system.
	 */
	Selective
    }

    /**
     * Stays null until setCoordTransDictionary is called. search dereferences it, so it must be
     * set before any geometry needs conversion.
     */
    private CoordinateSystemTransformationDictionary coordTransDictionary = null;

    /**
     * Constructs this class with the transformation policy
     * {@link TransformationType#Conv} and no target coordinate system.
     */
    public TransformationContext() {
	transformationType = TransformationType.Conv;
	targetCoord = null;
    }

    /**
     * Constructs this class with explicitly specified transformationType and 
     * coordinate system.
     * 
     * @param transformationType type of coordinate system transformation.
     * @param targetCoord target coordinate system.
     */
    public TransformationContext(TransformationType transformationType, CoordinateSystem targetCoord) {
	this.transformationType = transformationType;
	this.targetCoord = targetCoord;
    }

    /**
     * Gets type of coordinate system transformation.
     * 
     * @return type of coordinate system transformation.
     */
    public TransformationType getTransformationType() {
	return transformationType;
    }

    /**
     * Sets type of coordinate system transformation.
     * 
     * @param type type of coordinate system transformation.
     */
    public void setTransformationType(TransformationType type) {
	transformationType = type;
    }
    /**
     * Gets target transformation coordinate system.
     * @return target transformation coordinate system
     */
    public CoordinateSystem getTargetCoordinateSystem() {
	return targetCoord;
    }
    /**
     * Sets {@link CoordinateSystemTransformationDictionary} that has 
     * currently available source and output coordinate systems.
     * @param dictionary {@link CoordinateSystemTransformationDictionary} 
     * that has currently available source and output coordinate systems.
     */
    public void setCoordTransDictionary(CoordinateSystemTransformationDictionary dictionary) {
	coordTransDictionary = dictionary;
    }

    /**
     * Transforms the given {@link DrmGeometry} according to this object's 
     * transformation policy.
     * 
     * @param geom {@link DrmGeometry} to be transformed.
     * @throws TransformationException if the {@link DrmGeometry} can't be 
     * transformed by the internal settings of this class. 
     * @return transformed {@link DrmGeometry}: the coordinate system of the 
     * returned {@link DrmGeometry} is the target coordinate system.
     */    
    public DrmGeometry transform(DrmGeometry geom) throws TransformationException {
	// Returns the geometry unchanged under NoConv, when neither side has a coordinate system, or
	// when source and target names match. Without a target a geometry in a coordinate system
	// can't be transformed.
	if (transformationType == TransformationType.NoConv) {
	    return geom;
	}
	if (targetCoord == null) {
	    if (geom.getSrsName() == null) {
		return geom;
	    }
	    throw new TransformationException("no target coordinate system");
	} else if (EqualChecker.equals(targetCoord.getSrsName(), geom.getSrsName())) {
	    return geom;
	}

	List<CoordinateSystemTransformation> transPath = 
	    search(coordTransDictionary, new CoordinateSystem(geom.getSrsName()), targetCoord);
	if (transPath == null) {
	    throw new TransformationException("no route to transform");
	}
	for (CoordinateSystemTransformation trans : transPath) {
	    geom = geom.transform(trans);
	}
	return geom;
    }


    /**
     * Depth-first search that returns the first route found, not necessarily the shortest. It
     * returns a non-empty list in application order, or null when no route exists.
     */
    private List<CoordinateSystemTransformation> 
    search(CoordinateSystemTransformationDictionary dictionary,
	   CoordinateSystem sourceCS, CoordinateSystem targetCS) {
	// transform() returns early when the names match, and the search relies on source and target
	// differing.
	assert ! sourceCS.equals(targetCS);
  
	// ログ
	LogWriter.qwrite("DEBUG", "Entering search, [", sourceCS.getSrsName(),
			 "] to [", targetCS.getSrsName(), "]");
  
	// 返却すべきオブジェクトとして空list (何も入っていない list)を生成
	List<CoordinateSystemTransformation> ret = new LinkedList<CoordinateSystemTransformation>();
  
	// dictionaryから、sourceCS -> targetCS の変換が定義されていないか探し、もし
	// あれば見つかったものを返す
	CoordinateSystemTransformation trans = dictionary.get(sourceCS, targetCS);
	if (trans != null) {
	    // 定義が見つかったので、定義だけを入れたlistを返却
	    LogWriter.qwrite("DEBUG", "route found!!");
	    ret.add(trans);
	    // A direct transformation is always preferred over a multi-step route.
	    return ret;
	}
  
	// target への変換が定義されていなかったので、sourceからの変換でdictionaryに定義されているもの
	// （次の候補）をすべて調べる。
	Map<CoordinateSystem,CoordinateSystemTransformation> nextCandidates = dictionary.getTransFrom(sourceCS);
	if (nextCandidates == null) {
	    // dictionaryにsourceからの変換が定義されていなかったので次の候補が存在しない。
	    // 失敗にする。
	    LogWriter.qwrite("DEBUG", "no candidates!!");
	    // Null signals failure. An empty list is never returned.
	    return null;
	}
  
	// 次の候補のすべてに対して、使った変換を除いた辞書で再帰呼び出しを試す
	for (Map.Entry<CoordinateSystem, CoordinateSystemTransformation> c : nextCandidates.entrySet()) {
	    CoordinateSystem nextTarget = c.getKey();
	    CoordinateSystemTransformation tr = c.getValue();
  
	    // Each branch removes the transformation it takes. A route therefore never reuses one, and
	    // the recursion depth is bounded by the dictionary size even when conversions form a
	    // cycle.
	    CoordinateSystemTransformationDictionary dic = dictionary.clone();
	    dic.remove(tr);
  
	    List<CoordinateSystemTransformation> path = search(dic, nextTarget, targetCS);
	    if (path != null) {
		// targetまでのパスが見つかったので、先頭にこの変換を加える
		LogWriter.qwrite("DEBUG", "path found!!");
		// Prepending keeps the list in application order. For A to B to C the result is [A to B, B
		// to C], applied first to last in transform().
		path.add(0, tr);
		return path;
	    }
	}
	LogWriter.qwrite("DEBUG", "path not found!!");
	// 次の候補はすべて失敗したので、全体としても失敗
	return null;
    }
}
