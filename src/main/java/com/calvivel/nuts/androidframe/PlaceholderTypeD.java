/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.calvivel.nuts.androidframe;

public abstract class PlaceholderTypeD {}
