/*
 * Fixed-capacity list of encoded varbinds that encodeRequest walks up to count; add silently drops
 * entries beyond capacity.
 */
package com.galmerio.snmp;

public class VarBindList {
    
	public VarBindList() {
        capacity = 10;
        count = 0;
        items = new EncodedVarBind[capacity];
    }
    
	public VarBindList(int n) {
    	count = 0;
        capacity = n;
        items = new EncodedVarBind[capacity];
    }
    
	public void add(EncodedVarBind binding) {
        if ( count < capacity ) {
            items[count++] = binding;
        }
    }
    
    public int count;
    public EncodedVarBind [] items;
    public int capacity;

}
