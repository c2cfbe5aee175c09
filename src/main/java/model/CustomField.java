/*
 * Describes one custom field and carries its current values: the definition (id, key, name, type,
 * flags, options, pattern) is set through the setters, and values holds what the object on screen
 * stores for the field. Being Serializable, the definition and its values travel together.
 */
package model;

import java.io.Serializable;
import java.util.List;

/**
 * A field definition from /v1/field/list with its options, its pattern (regexp fields) and the
 * values stored for the object on screen; values is null while there are none.
 */
public class CustomField implements Serializable {
    private String id;
    private String fieldKey;
    private String fieldName;
    private String fieldType;
    /**
     * pattern only matters for regexp fields; for other types it keeps whatever was set, null if
     * nothing was.
     */
    private String pattern;
    /**
     * The four boolean flags default to false until their setters are called.
     */
    private boolean systemField;
    private boolean readOnly;
    private boolean multiple;
    private boolean required;
    private List<FieldOption> options;
    /**
     * Callers must check values for null before iterating, since it stays null while the object
     * stores nothing for this field.
     */
    private List<FieldValue> values;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isSystemField() {
        return systemField;
    }

    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<FieldOption> getOptions() {
        return options;
    }

    public void setOptions(List<FieldOption> options) {
        this.options = options;
    }

    public List<FieldValue> getValues() {
        return values;
    }

    public void setValues(List<FieldValue> values) {
        this.values = values;
    }

    /**
     * Returns fieldName, the value setFieldName writes; there is no getFieldName.
     */
    public String getName() {
        return fieldName;
    }
}
