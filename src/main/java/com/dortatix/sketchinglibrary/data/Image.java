/*
 * SketchObject subclass holding image scale, skew, perspective and transition values and a DPI
 * value, all starting at zero, plus a center that starts null.
 */
package com.dortatix.sketchinglibrary.data;

public class Image extends SketchObject {
    public float scaleX = 0;
    public float scaleY = 0;
    public float skewX = 0;
    public float skewY = 0;
    public float perspectiveX = 0;
    public float perspectiveY = 0;
    public float perspectiveZ = 0;
    public float transitionX = 0;
    public float transitionY = 0;
    public float DPI = 0;
    public Coordinate center = null;
}
