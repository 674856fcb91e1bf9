/*
 * Declares an empty class with no fields or methods; Layer keeps instances of it in its attaches
 * list.
 */
package com.dortatix.sketchinglibrary.data;

public class Attach {
}
