/*
 * Carries the Ordering, Registry and Supplement values that CidFontObject writes into its
 * CIDSystemInfo dictionary.
 */
package com.galmerio.pdf.writer;

final class CidSystemInfo {
    String ordering;
    String registry;
    int supplement;
}
