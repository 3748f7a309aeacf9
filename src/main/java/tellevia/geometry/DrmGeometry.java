package tellevia.geometry;

/**
 * 座標系の名前 (srsName) を持つジオメトリ。
 */
public abstract class DrmGeometry {
    private String srsName = null;

    public String getSrsName() { return srsName; }
    public void setSrsName(String srsName) { this.srsName = srsName; }

    /**
     * @param trans 適用する変換
     * @return 変換後のジオメトリ
     * @throws TransformationException 変換できない場合
     */
    public abstract DrmGeometry transform(CoordinateSystemTransformation trans)
        throws TransformationException;
}
