package com.galmerio.snmp;

import java.util.StringTokenizer;

/**
 * Builds and reads SNMP messages in BER by hand. Every length is one byte, so encoded parts stay
 * under 128 bytes.
 */
public class SnmpCodec {

    /**
     * Constructor.
     */
    public SnmpCodec()
    {

    }

    
    /**
     * Encode an asn.1 snmp request to a byte array supplied by the caller.
     *
     * @param bytes Byte array supplied by caller to hold encoded request.
     * @param community Community string.
     * @param  ntype Request type.
     * @param nid Request ID.
     * @param  varbinds varbind list.
     * @return Length of encoded byte array.
     * @throws Exception
     */
    
    public int encodeRequest ( byte[] bytes,                // encoded result returned here
                               String community,            // community string
                               int ntype,                   // request type
                               int nid,                     // request id
                               VarBindList varbinds         // var bind list
                             ) throws Exception
    {
        int   i, n, nret;
        // A byte total: each varbind adds its content length plus 2 for its tag and length bytes.
        // One varbind of length 14 gives 16.
        byte  vlength = 0;

        try {

        	
        	// compute total length of varbind list
        	
        	for ( i = 0; i < varbinds.count; i++ )
        		vlength += varbinds.items[i].length + 2;

            // Only the low byte of the community length is kept, and each char is written as its
            // low byte. Callers pass at most 127 single-byte characters.
            n = (byte)community.length();
            
            // header 
            
            nret = 0;
            bytes[nret++] = 0x30;
            // Placeholder for the message length, which is patched once the whole message is
            // written.
            bytes[nret++] = 0;
            // INTEGER, length 1, value 0: the version field.
            bytes[nret++] = 0x02;
            bytes[nret++] = 0x01;
            bytes[nret++] = 0x00;

            bytes[nret++] = 0x04;
            bytes[nret++] = (byte)n;
            for ( i = 0; i < n; i++ ) 
            {
                bytes[nret++] = (byte)community.charAt(i);
            }
            
           bytes[nret++] = (byte)ntype;
           // The PDU length is 11 plus the varbind list: three one-byte INTEGERs at 3 bytes each,
           // plus the list's tag and length bytes. For example, vlength 16 gives 27.
           bytes[nret++] = (byte)( 11 + vlength );
           bytes[nret++] = 0x02;
           bytes[nret++] = 0x01;
           // Only the low 8 bits of nid are sent.
           bytes[nret++] = (byte)nid;
           // Error status and error index, both sent as 0.
           bytes[nret++] = 0x02;
           bytes[nret++] = 0x01;
           bytes[nret++] = 0x00;
           bytes[nret++] = 0x02;
           bytes[nret++] = 0x01;
           bytes[nret++] = 0x00;
           bytes[nret++] = 0x30;
           bytes[nret++] = (byte)vlength;
         
           // varbind list
           
           for ( i = 0; i < varbinds.count; i++ ) 
           {
               bytes[nret++] = (byte)varbinds.items[i].tag;
               bytes[nret++] = (byte)varbinds.items[i].length;

               // Copies the tag, the length byte and the content, oid[1]+2 bytes in all. A 10-byte
               // OID copies 12.
               System.arraycopy( varbinds.items[i].oid, 0, bytes, nret, varbinds.items[i].oid[1] + 2 );
               nret += varbinds.items[i].oid[1] + 2;

               System.arraycopy( varbinds.items[i].valueBytes, 0, bytes, nret, varbinds.items[i].valueBytes[1] + 2 );
               nret += varbinds.items[i].valueBytes[1] + 2;
           }
           
           // fix up length
           
           bytes[1] = (byte)(nret - 2);
         
        } catch ( NumberFormatException nfe) {
            throw new Exception(" Object Identifier: bad string supplied for object identifier value ");
        }
        return nret;
    }

   
    
    /**
     * Parse an object identifier in ascii dot notation and return it as
     * an ObjectIdentifier object.
     *
     * @param aValue ascii string.
     * @return ObjectIdentifier object that encodes the ascii string.
     * @throws Exception
     */

    public ObjectIdentifier parseOid ( String aValue ) throws Exception
    {      
        int ibyte=0;
        int anumber;
        ObjectIdentifier ObjectIdentifierValue = new ObjectIdentifier();
        ObjectIdentifierValue.tag = 6;

        try {
            StringTokenizer st = new StringTokenizer( aValue, "." );

            int tokencount = 0;
            byte empactor   = 0;
            while ( st.hasMoreTokens() )
            {
                // A non-numeric token throws NumberFormatException, which is rethrown as
                // Exception.
                anumber = Integer.parseInt(st.nextToken());

                // The first two arcs share one byte as 40*X+Y, so "1.3" gives 43. A single arc
                // writes nothing.
                if ( tokencount == 0 )
                    empactor = (byte)(anumber * 40);
                if ( tokencount == 1 )
                    ObjectIdentifierValue.data[ibyte++] = (byte)(anumber + (int)empactor);
                if ( tokencount > 1 ) {
                	// Larger arcs become two base-128 digits, the first with the continuation bit.
                	// 200 gives 0x81 0x48. Only two digits are written, so arcs up to 16383 come
                	// out right.
                	if ( anumber > 127 )
                		 {
                		 	ObjectIdentifierValue.data[ibyte++] = (byte)((anumber/128)|0x80);
                		 	ObjectIdentifierValue.data[ibyte++] = (byte)(anumber&0x7f);
                		 }
                	else
                		ObjectIdentifierValue.data[ibyte++] = (byte)anumber;
                }
                tokencount++;
            }
            // Counts content bytes only, without tag or length. An empty string gives 0.
            ObjectIdentifierValue.length = ibyte;
        } 
        catch ( NumberFormatException nfe)
        {
            throw new Exception(" Object Identifier: bad string supplied for object identifier value ");
        }

        return ObjectIdentifierValue;
    }

    /**
     * Decode an asn.1 varbind and return an SnmpVarBind object.
     *
     * @param bytes  asn.1 byte array.
     * @param szAddr Host address as string.
     * @return SnmpVarBind object.
     * @throws Exception
     */    
    public SnmpVarBind decodeVarBind ( byte [] bytes, String szAddr ) throws Exception
    {
        // The result keeps type 0 when the message is not recognised. Callers test type.
        SnmpVarBind sv = new SnmpVarBind();
        int pdulen;
        int oiddatatype;
        int snmpseq;

        try {
        	sv.address = szAddr;
            // check snmp sequence and pdu length
            
            if ( bytes[0] != 0x30 )
                return sv;

            int i = 0;
            
            // skip 0x82, 0x00 or 0x81 if length > 0x80
            
            if ( bytes[1] == (byte)0x82 && bytes[2] == 0 ) i = 3;
            else if ( bytes[1] == (byte)0x81 ) i = 2;
            else
                i = 1;

           // Outer sequence length, used as the bound of the varbind loop.
           snmpseq = bytes[i++] & 0xff;
           i += 2;
           
           int nid = bytes[i++];   // version
           
           if ( bytes[i++] == (byte)0x04 ) 
           {
               byte[]  szString = new byte[bytes.length];
               int     szLen    = bytes.length - i;
               int     j        = i;
               for (int k=0 ; k<szLen; k++)
                    szString[k] = bytes[j++];
           }
           
           // skip community string
           
           int communityLen = bytes[i];
           // A negative byte means a long-form length, which is not handled.
           if ( communityLen < 0 )
               return sv;
           i += communityLen + 1;

           int varbindtype   = bytes[i];
      
           // Both sides are sign-extended bytes: 0xa0 is -96 and 0xa7 is -89. The check therefore
           // accepts PDU tags 0xa0 to 0xa7.
           if ( varbindtype < (byte)0xa0 || varbindtype > (byte)0xa7 )
               return sv;

            // skip pdu type

            i++;

            // skip 0x82, 0x00 or 0x81 if length > 0x80

            if ( bytes[i] == (byte)0x82 && bytes[i+1] == 0 ) i += 2;
            else if ( bytes[i] == (byte)0x81 ) i++;

            int requesttype = bytes[i++];

            // request id

            i += 2;

            // INTEGERs are assumed to be one byte long: skip the tag and length, read the value.
            // This one reads the request id.
            int errStat = bytes[i++];

            // error status

            i += 2;

            // Error status value.
            int zero =  bytes[i++];
            
            // error index
            
            i += 2;

            // Error index value.
            int errIndex = bytes[i++];

            // varbind seq

            int varbindseqtype = bytes[i++];
            if ( varbindseqtype != (byte)0x30 )
               return sv;
            
            // skip varbind sequence length

            if ( bytes[i] == (byte)0x82 && bytes[i+1] == 0 ) i += 2;
            else if ( bytes[i] == (byte)0x81 ) i++;
            
            // decode varbind

            pdulen = bytes[i++];

            // Each varbind overwrites sv, so only the last one parsed is kept.
            while ( i < snmpseq )
            {
                // check varbind type

                varbindtype = bytes[i++];
                if ( varbindtype != (byte)0x30 ) 
                    break;

                // skip varbind length

                if ( bytes[i] == (byte)0x82 && bytes[i+1] == 0 ) i += 2;
                else if ( bytes[i] == (byte)0x81 ) i++;

                pdulen = bytes[i++];

                // skip oid length;

                oiddatatype = bytes[i++];
                int oidLen = bytes[i++];

                // Tag 6 is OBJECT IDENTIFIER. The OID itself is skipped, not returned.
                if ( oiddatatype == (int)'\6' ) 
                {
                       if ( oidLen < 0 || i + oidLen > bytes.length )
                           return sv;
                       i += oidLen;
                      
                       // data type of return value
                       
                       int dtype = bytes[i++];
                       
                       // returned data length
                       
                       int dlen = bytes[i++];
                       if ( dlen == (byte)0x81 )
                           dlen = bytes[i++] & 0xff;
                       
                       // The value must fit both sv.value and the received buffer.
                       if ( dlen < 0 || dlen > sv.value.length || i + dlen > bytes.length )
                           return sv;
                       
                       sv.type = dtype;
                       sv.valueLength = dlen;
                       System.arraycopy( bytes, i, sv.value, 0, dlen );
                       i += sv.valueLength;
                 }
                 else 
						return sv;   // unknown data type
            }

        } 
        catch ( IndexOutOfBoundsException ioobe )
        {
            // Short packets end here and return whatever sv already holds.
            return sv;   // truncated or malformed response
        }
        catch ( NumberFormatException nfe) 
        {
            throw new Exception(" Object Identifier: bad string supplied for object identifier value ");
        }

        return sv;
    }

    /**
     * Encode an oid pair asn.1 varbind and return an EncodedVarBind object.
     *
     * @param oid  MIB oid.
     * @param value Oid value.
     * @return EncodedVarBind   oid pair object.
     * @throws Exception
     */       
    public EncodedVarBind encodeVarBind(ObjectIdentifier oid, ObjectIdentifier value) throws Exception 
    {

        EncodedVarBind enc = new EncodedVarBind();

        try {

            enc.tag = (int)0x30;
            // Tag and length plus content, for both OID and value. A 10-byte OID with a NULL value
            // gives 14.
            enc.length = 2 + oid.length + 2 +value.length;

            // construct oid

            enc.oid[0] = (byte)oid.tag;
            enc.oid[1] = (byte)oid.length;
            // OID content must fit in enc.oid after its two header bytes: at most 124 bytes.
            System.arraycopy( oid.data, 0, enc.oid, 2, oid.length );

            // construct the value, prefixed by its tag and length bytes.

            enc.valueBytes[0] = (byte)value.tag;
            enc.valueBytes[1] = (byte)value.length;
            System.arraycopy( value.data, 0, enc.valueBytes, 2, value.length );

        }
        catch ( NumberFormatException nfe)
        {
            throw new Exception(" Object Identifier: bad string supplied for object identifier value ");
        }

        return enc;
    }

}
