/*
 * Represents a group node whose elements list holds Theme and ThemeGroup children in order, which
 * builds the grouping hierarchy; type is fixed to "ThemeGroup".
 */
package com.tormeria.spatialmap.rest.ioobjects.profile;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

/*
 * Theme groups group together themes and
 * store the grouping hierarchy.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ThemeGroup implements ThemeGroupChild {
    public String type = "ThemeGroup";
    public String name;
    public String displayname;
    public String buttontype;
    public String expanded;
    public String selectable;
    public boolean hassubgroups;
    public int configurationorder;
    /**
     * Starts as an empty list so children can be added without a null check, and a group with no
     * children serializes as an empty array.
     */
    public List<ThemeGroupChild> elements = new ArrayList<>();

    public ThemeGroup() {
    }

    public ThemeGroup(String name) {
        this.name = name;
    }
}
