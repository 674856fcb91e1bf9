/*
 * Base item of a sketch, carrying an integer ID and a list of attach points.
 */
package com.dortatix.sketchinglibrary.data;

import java.util.List;

public class SketchObject {
    public int ID;

    public List<AttachPoint> attachPoints;

    @Override
    public String toString() {
        return "ID [" + ID + "]";
    }
}
