/*
 * Holds an object's number and generation with offset -1, and its key lookups answer -1 and null.
 */
package com.galmerio.pdf;

class PdfObjectBase
{
	private long offset;
	private int generation;
	private int objectNumber;

	PdfObjectBase(int objectNumber, int generation)
	{
		offset = -1L;
		this.objectNumber = -1;
		this.generation = -1;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	/**
	 * Generation stays -1 when only a number is given.
	 */
	PdfObjectBase(int objectNumber)
	{
		offset = -1L;
		this.objectNumber = -1;
		generation = -1;
		this.objectNumber = objectNumber;
	}
	
	public int findIndex(String key)
	{
		return -1;
	}
	
	public int[] findValues(String key)
	{
		return null;
	}
}
