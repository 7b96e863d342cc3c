package com.belbetix.mmg.Model;

/**
 * One entry of a reference list (plant, material or employee): the node id and its title. The
 * "Select ..." placeholder has a name and no id.
 */
public class Material_model {

    private String id, name;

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
}
