/*
 * An ordered list of element names. A new path copies its parent's steps, so adding to the copy
 * leaves the parent unchanged.
 */
package tellevia.xml;

import tellevia.storage_manager.type_definition.ElementName;

import java.util.ArrayList;
import java.util.List;

/**
 * 要素名だけからなる単純な XPath (最上位要素からの子要素の並び)。
 */
public class SimpleXPath {
    private List<ElementName> steps = new ArrayList<ElementName>();

    /**
     * @param parent 複製元。null の場合は空のパスになる
     */
    public SimpleXPath(SimpleXPath parent) {
        if (parent != null) {
            steps.addAll(parent.steps);
        }
    }

    /**
     * @param name 末尾に加える要素名
     */
    public void add(ElementName name) {
        steps.add(name);
    }

    /**
     * Returns the live list, so changes made through it alter this path.
     */
    public List<ElementName> getSteps() {
        return steps;
    }
}
