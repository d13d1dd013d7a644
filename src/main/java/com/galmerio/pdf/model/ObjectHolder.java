/*
 * Holds one PrintConstants reference, which is null until something assigns it.
 */
package com.galmerio.pdf.model;

import com.galmerio.pdf.core.PrintConstants;

/**
 * 
 * 
 * ステータスクラスを格納するためののクラス
 */
public final class ObjectHolder {
	public PrintConstants metrics = null;
}
