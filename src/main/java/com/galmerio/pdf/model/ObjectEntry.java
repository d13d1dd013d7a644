/*
 * Pairs a byte offset with a generation number for one object entry.
 */
package com.galmerio.pdf.model;

public final class ObjectEntry {
    public long offset;
    public int generation;
}
