/*
 * Sends SNMP getRequest packets over UDP port 161 and decodes the replies with SnmpCodec.
 * discoverHosts sends one request to the IPv4 subnet broadcast address or to an IPv6 multicast
 * group, and stores replies in responses until the socket times out. queryHost sends one request
 * to a named host and returns its single reply. count is shared: discoverHosts advances it,
 * queryHost resets it, and the getters only read entries below it.
 */
package com.galmerio.snmp;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SnmpDiscovery {
	
	/**
	 * Size of responses and the most replies discoverHosts keeps; reaching it ends the receive
	 * loop before the array would overflow.
	 */
	final static int MAX_DEVICE_NUMBER = 512;
	
	private SnmpVarBind [] responses;
	private List<SnmpVarBind> results;
	/**
	 * Number of valid entries at the front of responses, which bounds the getters' index.
	 */
	private int count;
	private int finished;
	private int retries;
	
	private WifiManager wifiManager;
	
	public SnmpDiscovery(WifiManager wifiManager)
	{
		super();
		responses	= new SnmpVarBind[MAX_DEVICE_NUMBER];
		results		= new ArrayList<SnmpVarBind>();
		count		= 0;
		finished	= 0;
		retries		= 0;
		
		this.wifiManager = wifiManager;

	}
	
	
    private InetAddress getTargetAddress(int address_type) 
			throws UnknownHostException { 

			int address;
			int tempint;
			byte quads[] = new byte[4];

			DhcpInfo dhcp = wifiManager.getDhcpInfo();

			if (dhcp == null) {
				Log.d( "SnmpDiscover", "Could not get dhcp info");
				return null;
			}		

			address = 0;

			if (address_type == 0) {
				address = dhcp.ipAddress & dhcp.netmask;
				address = address | ~dhcp.netmask;
			}
			
			if (address_type == 1) {
				address = 0xffffffff;
			}

			// The lowest byte of the int becomes quads[0], the first octet of the address.
			for (int k = 0; k < 4; k++) {
				tempint = address >> (k*8);
				quads[k] = (byte) (tempint&0xff);
				Log.d( "SnmpDiscover", "quads[" + k + "] = " + quads[k]);
			}

			return InetAddress.getByAddress(quads);
    }
    
	
	// Broadcast query for the printer information OID
	public int discover(String szCommunity, int nTimeout) throws Exception
	{
		Log.d("KxSnmpDiscover", "SnmpDiscover");
		
		return discoverHosts("1.3.6.1.4.1.1347.43.5.1.1.1.1", szCommunity, nTimeout, false);
	}
    
	
	// Sends a get request for the given OID by broadcast (or IPv6 multicast)
	// and collects the string responses until the socket times out.
	public int discoverHosts(String szRequestOID, String szCommunity, int nTimeout, boolean bIPv6) throws Exception
    {
		DatagramSocket  socket = null;
		finished = 0;
		
    	try 
    	{
			// The whole encoded request must fit in 256 bytes; it grows with the community string
			// and the OID.
			byte []  bytes  = new byte[256];
			SnmpCodec codec = new SnmpCodec();
			int bytelen;
			
			ObjectIdentifier oid = codec.parseOid(szRequestOID);
			
			// A get request carries a null value: tag 5 with no content bytes.
			ObjectIdentifier value = new ObjectIdentifier();
			value.tag = 5;    // Null object id
			value.length = 0; // Zero length
									
			EncodedVarBind enc = codec.encodeVarBind(oid, value);
             
			/* construct varbind list with 1 varbind */
		 
			VarBindList varbinds = new VarBindList(1);
			varbinds.add(enc);
				 
			    // encode request
				
			bytelen = codec.encodeRequest(bytes,     
				    	                  szCommunity,  // community string
							              0xa0,      // getRequest as per rfc1157
							              1,         // request id
							              varbinds); // varbinds        
			
			InetAddress host;
			// The IPv6 path joins a link-local multicast group scoped to wlan0; the IPv4 path must
			// enable broadcast before sending to the broadcast address.
			if ( bIPv6 ) 
			{
				socket = new MulticastSocket();
				host = InetAddress.getByName("ff02::c%wlan0");
				((MulticastSocket) socket).joinGroup(host);
			}
			else
			{
				socket = new DatagramSocket();
				socket.setBroadcast(true);
				host = getTargetAddress(0); // Subnet broadcast address
			}
			// With no reply within nTimeout ms, receive throws SocketTimeoutException, an
			// IOException, which is how the loop below normally ends.
			socket.setSoTimeout(nTimeout);
			
			socket.send(new DatagramPacket(bytes, bytelen, host, 161));            
		      
			// get response
		      
			byte [] rxbytes = new byte[256];
			count = 0;
			do
			{
				Log.d("SnmpDiscover", "nCount = " + count);
				// receive overwrites this byte with the reply's first byte, so a 0 left here marks
				// a packet that brought no data.
				rxbytes[0] = 0; // invalid data flag
			
				DatagramPacket response = new DatagramPacket(rxbytes, 256);
		
				Log.d( "SnmpDiscover","socket... waiting...");  
			
				socket.receive(response);
				Log.d( "SnmpDiscover","socket... received...");
				
				String szRecvAddr;
				
				szRecvAddr = response.getAddress().getHostAddress();
				
				Log.d("SnmpDiscover", "szRecvAddr = " + szRecvAddr);
				// A reply that is not a string is stored but overwritten by the next one, since
				// count does not advance.
				responses[count] = codec.decodeVarBind(rxbytes, szRecvAddr);
			
				// Type is the BER tag of the returned value; only tag 4, OCTET STRING, is kept,
				// and a failed decode leaves 0.
				if ( responses[count].type != 0 ) 
				{
					if ( responses[count].type == 4 )
					{
						count++;
					}
				}
				
				if ( count < MAX_DEVICE_NUMBER && rxbytes[0] != 0 )
				{
					// retry again
				}
				else
				{
					break;
				}
			
			} while( true );
			
			socket.close();
		} 
    	catch (SocketException e) 
    	{
			Log.e( "SnmpDiscover", "SocketException: " + e); 
		} 
    	catch (UnknownHostException e) 
    	{
			Log.e( "SnmpDiscover", "UnknownHostException: " + e);
		} 
    	catch (IOException e) 
    	{
    		Log.e( "SnmpDiscover", "IOException: " + e);
		} 
		finally
		{
			// Also runs when parseOid or the codec throw, as those plain Exceptions are not caught
			// here and reach the caller.
			if ( socket != null )
				socket.close();
			finished = 1;
		}

    	return count;
    }
    

	
	/**
	 * Get an oid value from a host.
	 *
	 * @param szHost Host address or host name.
	 * @param szoid  Oid as a string.
	 * @param community  Community string.
	 * @param timeout    Request timeout in msec.
	 * @return SnmpVarBind returned SnmpVarBind object.
	 * @throws Exception
	 */  
    public SnmpVarBind queryHost(String szHost, String szoid, String community, int timeout) throws Exception
    {
    	// Stays null when sending or receiving fails or times out, since those exceptions are only
    	// logged.
    	SnmpVarBind sv = null;
    	DatagramSocket socket = null;
    	
    	try 
    	{
			byte []  bytes  = new byte[256];
			SnmpCodec codec = new SnmpCodec();
			int bytelen;
			
			// oid
			
			ObjectIdentifier oid = codec.parseOid(szoid);
			
			ObjectIdentifier value = new ObjectIdentifier();
			value.tag    = 5;  // Null object id
			value.length = 0;  // Zero length
						
			// encode varbind
			
			EncodedVarBind varbind = codec.encodeVarBind(oid,value);

			/* construct varbind list with 1 varbind */
         
			VarBindList varbinds = new VarBindList(1);
			varbinds.add(varbind);

            // encode request
			
			bytelen = codec.encodeRequest(bytes,     
				                          community, // community string
						                  0xa0,      // getRequest as per rfc1157
						                  1,         // request id
						                  varbinds); // varbinds        
			
			// use datagram sockets
			
			socket = new DatagramSocket();  
			socket.setBroadcast(false);
			socket.setSoTimeout(timeout);
			InetAddress host = InetAddress.getByName(szHost);

			socket.send(new DatagramPacket(bytes, bytelen, host, 161));            
		      
			// get response
		      
			byte [] rxbytes = new byte[256];
			DatagramPacket response = new DatagramPacket(rxbytes, 256);
		
			// Resetting count makes getHostAddress and getStringValue return empty strings until
			// discoverHosts runs again.
			count = 0;
			rxbytes[0] = 0; // invalid data flag
			socket.receive(response);
					    
			String szRecvAddr;
			szRecvAddr = response.getAddress().getHostAddress();
						
			sv = codec.decodeVarBind(rxbytes, szRecvAddr);
			
			socket.close();
		} 
    	catch (SocketException e) 
    	{
			Log.e( "SnmpDiscover", "SocketException: " + e); 
		} 
    	catch (UnknownHostException e) 
    	{
			Log.e( "SnmpDiscover", "UnknownHostException: " + e);
		} 
    	catch (IOException e) 
    	{
    		Log.e( "SnmpDiscover", "IOException: " + e);
		} 
		finally
		{
			if ( socket != null )
				socket.close();
		}

		return sv;
    }
    

	/**
	 * Returns an empty string for n at or above count; n must not be negative.
	 */
	public String getHostAddress(int n)
	{
		String szHost;
		
		szHost = "";
		
		if ( n < count ) szHost = responses[n].address;
		
		return szHost;
	}
    
	public String getStringValue(int n)
	{
		String szReturnedString;
		
		szReturnedString = "";

		if ( n < count )
		{
			szReturnedString = responses[n].asString();
		}
		
		return szReturnedString;
	}
	
	
}
