/*
 * Holds ints in a growable array used by index through set and get, and as a list through add,
 * which alone advances size. Reading beyond capacity returns 0, not fillValue.
 */
package com.galmerio.pdf;

import java.io.Serializable;

public class IntArray implements Serializable
{
	int growth = 1000;
	protected int size = 0;
	int capacity = 250;
	protected int[] values;
	protected int fillValue = 0;
	private int emptyValue = -1;
	private boolean debug = false;
	
	public IntArray()
	{
		this.values = new int[capacity];
	}
	
	public IntArray(int capacity)
	{
		this.capacity = capacity;
		values = new int[this.capacity];
	}
	
	static protected int nextCapacity(int current)
	{
		return (current < 8000) ? 4*current : ((current < 16000) ? 2*current : current + 2000);
	}
	
	/**
	 * New slots get fillValue before the copy, which overwrites only the old range; growth steps
	 * run 1000, 4000, 16000, 18000.
	 */
	private final void ensureCapacity(int ndx) {
		if (ndx >= capacity) {
			capacity += growth;
			if (capacity <= ndx)
				capacity = ndx + growth + 2;
			int[] orig = values;
			values = new int[capacity];
			if (fillValue != 0)
				for(int i = orig.length; i < values.length; i++)
					values[i] = fillValue;
			System.arraycopy(orig, 0, values, 0, orig.length);
			growth = nextCapacity(growth);
		}
	}

	public final synchronized int size() {
		return this.size;
	}
	
	public final void set(int val, int ndx) {
		if (ndx >= capacity)
			ensureCapacity(ndx);
		values[ndx] = val;
	}

	public final synchronized int capacity() {
		return values.length;
	}
	
	public final synchronized int get(int ndx) {
		if (ndx >= capacity)
			return 0;
		return values[ndx];
	}
	
	public final void add(int val) {
		// Growing again after the increment keeps capacity strictly above size, so the next slot
		// is ready.
		ensureCapacity(size);
		values[size] = val;
		size++;
		ensureCapacity(size);
		if (debug) {
			System.out.println(size + "=" + val);
		}
	}
	
	@Override
	public String toString() {
		// Lists every slot of the backing array, not just the first size entries, then appends
		// size.
		String tmp = "{";
		for(int i = 0; i < values.length; i++) {
			tmp += " " + values[i];
			
		}
		tmp += "} " + size;
		return tmp;
	}
}
