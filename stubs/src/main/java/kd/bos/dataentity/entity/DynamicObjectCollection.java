// Stand-in for the platform's collection of entry rows or multi-select references.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String rowName;

    public DynamicObjectCollection(String rowName) {
        this.rowName = rowName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(rowName));
        add(row);
        return row;
    }
}
