/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ibm.spss.textanalytics;

public class TADirectory {
}
