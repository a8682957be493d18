/*
 * Declares an empty public class with no members.
 */
package com.galvador.syncdroid.components;

public class SPManagerInterface {
	
}
