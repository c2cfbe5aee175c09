package model;

import java.io.Serializable;

/**
 * One choice of a drop-down, multi-select or cascader custom field. parent is the value of the
 * parent option in a cascader, or the text "null" for a top-level option.
 */
public class FieldOption implements Serializable {
    private String value;
    private String label;
    private String parent;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getParentId() {
        return parent;
    }
}
