/*
 * Holds a named group with its id and the agents in it as a list of Contact objects; both classes
 * are Serializable, so the group can be passed whole along with its members.
 */
package model;

import java.io.Serializable;
import java.util.List;

/**
 * A group of agents, as /v1/agent/agentsingroup returns it.
 */
public class AgentGroup implements Serializable {
    private String id;
    private String name;
    private List<Contact> agents;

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

    public List<Contact> getAgents() {
        return agents;
    }

    public void setAgents(List<Contact> agents) {
        this.agents = agents;
    }
}
