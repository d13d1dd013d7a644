package com.galmerio.snmp;

public class ObjectIdentifier 
{
	 /* object identifier with ber length and tag */

	    public ObjectIdentifier () 
	    {
	    	// Fixed 256-byte buffer; parseOid writes content bytes into it and never grows it.
	    	data   = new byte[256];
	        tag    = 0;
	        length = 0;
	    }
	    
	    public byte [] data;
	    public int tag;
	    public int length;	
}
