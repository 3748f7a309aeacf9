/*
 * Checked exception for coordinate transformation failures that carries only a message;
 * TransformationErrorException extends it for unrecoverable cases.
 */
package tellevia.geometry;

/**
 * 座標変換時の例外を表すクラス
 */
public class TransformationException extends Exception {
  private static final long serialVersionUID = 0L;

  /**
   * 引数で与えられたメッセージに基づいてTransformationExceptionを生成する
   * @param message 例外メッセージ
   */
  public TransformationException(String message) {
    super(message);
  }
}
