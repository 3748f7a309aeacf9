package tellevia.storage_manager.type_definition;

/**
 * 特別なカラムの名前。
 */
public class ColumnNameFactory {
    private ColumnNameFactory() {}

    /**
     * @return 単純型の最上位要素の値を格納するカラムの名前
     */
    public static String getTopLevelElementColumnName() {
        return "_value_";
    }
}
