/*
 * Declares a SketchObject subclass that adds no fields or methods.
 */
package com.dortatix.sketchinglibrary.data;

public class Group extends SketchObject {
}
