/*
 * Holds one varbind built by the codec: a tagged oid, a tagged value, and the sequence tag and
 * content length.
 */
package com.galmerio.snmp;

public class EncodedVarBind {
    
	public EncodedVarBind() {
        oid        = new byte[126];
        valueBytes = new byte[128];
        tag        = 0;
        length     = 0;
    }
    
    public byte [] oid;        /* encoded oid */
    public byte [] valueBytes; /* encoded value */
    public int tag;
    public int length;

}
