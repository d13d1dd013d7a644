/*
 * Declares a package-private class with no state and an empty constructor.
 */
package com.galmerio.pdf;

class Marker
{
	Marker()
	{
	}
}
