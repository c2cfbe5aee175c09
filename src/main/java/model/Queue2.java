package model;

import java.io.Serializable;

/**
 * A call queue (id and name) as listed by /v1/queue.
 */
public class Queue2 implements Serializable {
    private String id;
    private String name;

    public Queue2(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
