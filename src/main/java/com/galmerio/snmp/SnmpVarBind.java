/*
 * Holds one decoded varbind: the sender's address, the BER tag in type, and valueLength raw
 * content bytes in value.
 */
package com.galmerio.snmp;

import java.nio.charset.Charset;

public class SnmpVarBind {

    /**
     * Constructor.
     */
	
	public SnmpVarBind()
	{
		super();
		
		address		= "";
		value		= new byte[256];
		type     	= 0;
		valueLength	= 0;
	}
	
	public String asString()
	{
		String szValue = "";
		
		if ( type == 4 )
		{
			szValue = new String(value, 0, valueLength, Charset.forName("UTF-8"));
		}
		
		return szValue;
	}
	
	/**
	 * Reads the bytes big-endian and unsigned, so 0x01 0xF4 gives 256 + 244 = 500.
	 */
	public int asInt()
	{
		int nValue =0;
		
		if ( type == 2 )
		{
			for ( int i = 0; i < this.valueLength; i++ )
			{
				if ( value[i] < 0 )
				{
					nValue += (value[i] + 256) << ((this.valueLength - i - 1) * 8);
				}
				else
				{
					nValue += value[i] << ((this.valueLength - i - 1) * 8);
				}
			}
		}
		
		return nValue;
	}
	
	public String address;
	public byte []  value;
	public int               type;
	public int          valueLength;

}
