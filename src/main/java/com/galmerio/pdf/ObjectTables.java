/*
 * Groups two int tables and one boolean table, each preallocated for 1000 entries, with no
 * behavior.
 */
package com.galmerio.pdf;

public class ObjectTables
{
	IntArray offsets = new IntArray(1000);
	BoolArray flags = new BoolArray(1000);
	IntArray values = new IntArray(1000);

	public ObjectTables()
	{
	}
}
