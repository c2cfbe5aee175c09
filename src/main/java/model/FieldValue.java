/*
 * Holds one custom field's stored value for one object, tied to its field by fieldId and fieldKey
 * and to its owner by objectId; the stored text is read back through getFieldValue, which returns
 * the field set by setValue.
 */
package model;

import java.io.Serializable;

/**
 * One stored value of a custom field for one object (contact or ticket).
 */
public class FieldValue implements Serializable {
    private String id;
    private String fieldId;
    private String fieldKey;
    private String value;
    private String objectId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFieldValue() {
        return value;
    }
}
