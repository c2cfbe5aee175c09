/*
 * Holds one company record as plain fields behind getters and setters, and is Serializable, so it
 * can be passed whole.
 */
package model;

import java.io.Serializable;

/**
 * A company that a customer contact can belong to (rows of /v1/company).
 */
public class Company implements Serializable {
    private String id;
    private String name;
    private String about;
    private String portal;
    /**
     * created is a primitive long, so a company whose creation time was never set reads as 0
     * rather than null.
     */
    private long created;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
