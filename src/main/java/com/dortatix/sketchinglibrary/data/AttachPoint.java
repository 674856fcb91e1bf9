/*
 * Declares a Coordinate subclass that adds no fields or methods, so it carries only x and y.
 */
package com.dortatix.sketchinglibrary.data;

public class AttachPoint extends Coordinate {
}
