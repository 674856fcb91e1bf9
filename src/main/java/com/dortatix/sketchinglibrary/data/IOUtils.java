/*
 * Declares an empty class with no fields or methods.
 */
package com.dortatix.sketchinglibrary.data;

public class IOUtils {
}
