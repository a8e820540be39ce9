/*
 * Declares an abstract class with no fields or methods, so it cannot be instantiated on its own.
 */
package com.ixtefen.fernhillscada;

public abstract class AbstractHelper {

}
