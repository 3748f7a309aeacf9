package tellevia.geometry;

/**
 * 座標系変換の基底クラス。変換元と変換先の座標系、識別子を持つ。
 */
public abstract class CoordinateSystemTransformation {
    private String identifier;
    private CoordinateSystem sourceCS;
    private CoordinateSystem targetCS;

    /**
     * @param identifier 変換の識別子
     * @param sourceCS 変換元の座標系
     * @param targetCS 変換先の座標系
     */
    public CoordinateSystemTransformation(String identifier, CoordinateSystem sourceCS,
                                          CoordinateSystem targetCS) {
        this.identifier = identifier;
        this.sourceCS = sourceCS;
        this.targetCS = targetCS;
    }

    public String getIdentifier() { return identifier; }
    public CoordinateSystem getSourceCS() { return sourceCS; }
    public CoordinateSystem getTargetCS() { return targetCS; }

    /**
     * @return 変換の種類の名前 (登録要求の type 属性の値)
     */
    public abstract String getTransformName();

    /**
     * @return 変換のパラメタを文字列にしたもの (登録要求の本文の形)
     */
    public abstract String encode();

    /**
     * @param point 変換元の座標系の点
     * @return 変換先の座標系の点
     * @throws TransformationException 変換できない場合
     */
    public abstract DrmPoint transform(DrmPoint point) throws TransformationException;
}
