/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.dortatix.sketchinglibrary.data;

public class EmbeddedObject {
}
