package com.dortatix.sketchinglibrary.data;

/**
 * A SketchObject that adds a center coordinate.
 */
public class Text extends SketchObject {
    public Coordinate center;
}
