/*
 * Pairs an integer id with a name, and only the name has an accessor.
 */
package com.ixlevia.photostudio.data.resource;

public class NamedResource {
    private final int id;
    private final String name;

    public NamedResource(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
