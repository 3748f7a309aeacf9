/*
 * Signals a coordinate transformation failure from a system cause such as overflow, where recovery
 * is not expected; catching TransformationException also catches it.
 */
package tellevia.geometry;

/**
 * 座標系変換時のエラーを表すクラス。主に桁あふれなどシステム的原因により、例外からリカバリーすることが期待できない場合のエラー。
 * 
 *
 */
public class TransformationErrorException extends TransformationException {
  private static final long serialVersionUID = 0L;

  /**
   * 例外メッセージを指定して新しい例外を生成する。
   * @param message メッセージ
   */
  public TransformationErrorException(String message) {
    super(message);
  }

}
