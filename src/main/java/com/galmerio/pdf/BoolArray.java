/*
 * Stores booleans by index in an array that grows on demand: set enlarges it to reach the index,
 * and get returns false beyond capacity instead of failing.
 */
package com.galmerio.pdf;

import java.io.Serializable;

public class BoolArray implements Serializable
{
	int growth = 1000;
	protected int size = 0;
	int capacity = 250;
	private boolean[] bits;
	
	public BoolArray()
	{
		this.bits = new boolean[capacity];
	}
	
	public BoolArray(int capacity)
	{
		this.capacity = capacity;
		this.bits = new boolean[this.capacity];
	}
	
	static protected int nextCapacity(int current)
	{
		return (current < 8000) ? 4*current : ((current < 16000) ? 2*current : current + 2000);
	}
	
	/**
	 * Example: with capacity 250 and growth 1000, set at 300 gives capacity 1250 and growth 4000;
	 * a later set at 9000 fails 5250 <= 9000, so capacity becomes 9000 + 4000 + 2 = 13002.
	 */
	private final void ensureCapacity(int ndx) {
		if (ndx >= capacity) {
			capacity += growth;
			if (capacity <= ndx)
				capacity = ndx + growth + 2;
			boolean[] orig = bits;
			bits = new boolean[capacity];
			System.arraycopy(orig, 0, bits, 0, orig.length);
			growth = nextCapacity(growth);
		}
	}
	public final void set(boolean val, int ndx) {
		if (ndx >= capacity)
			ensureCapacity(ndx);
		bits[ndx] = val;
	}
	
	public final boolean get(int ndx) {
		if (ndx >= capacity)
			return false;
		return bits[ndx];
	}

}
