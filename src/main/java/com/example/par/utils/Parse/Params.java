/*
 * Declares an empty public class with no fields or methods.
 */
package com.example.par.utils.Parse;

public class Params {
}
