/*
 * Polls one DVR on an AsyncTask background thread and writes what it finds into the shared
 * ICatchStructData singleton, indexed by group and device. doInBackground first runs
 * DoMainStatusCheck, which resolves the host's addresses and posts with Basic authentication to
 * the message path. Any failure there records a network error and sets m_bNetworkErr, which skips
 * the remaining requests. Otherwise the brief XML fills the device details, and the history
 * configuration is requested only if that parse did not reject the firmware. Every response body
 * goes through GetResponseInString and is then parsed with an XmlPullParser, and the run ends by
 * stamping the device's last-update time.
 */
package zenvorix.lite;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class ICatchThreadUpdateDevices extends AsyncTask<String, Void, Boolean>
{
	/**
	 * Milliseconds, applied to both the connect and the read timeout of every request in this
	 * class.
	 */
	public final int m_nTimeout = 7000;
	public final String m_sURL = "/dvr/msg";
	public final String m_sURLCommand = "/dvr/cmd";
	public final String m_sURLAdditional = "/dvr/brief.xml";
	/**
	 * Set by DoMainStatusCheck on a non-200 response or an exception; doInBackground reads it to
	 * decide whether the brief and history requests run.
	 */
	private boolean m_bNetworkErr = false;
	
	@Override
	protected Boolean doInBackground(String... sIndex)
	{
		if (ICatchStructData.GetInstance() != null)
		{
			// sIndex[0] is the group index and sIndex[1] the device index within that group; both
			// must be decimal integers or parseInt throws.
			int nGroupIndex = Integer.parseInt(sIndex[0]);
			int nIndex = Integer.parseInt(sIndex[1]);			

			DoMainStatusCheck(nGroupIndex, nIndex);
			
			if (!m_bNetworkErr)
			{
				// History is fetched only when the brief check returns true, which fails on an
				// exception or when DoAdditionalStatusParse rejects the device's OEM value.
				if (DoAdditionalStatusCheck(nGroupIndex, nIndex))
					DoHistoryStatusCheck(nGroupIndex, nIndex);
			}
			
			ICatchStructData ICDataAll = ICatchStructData.GetInstance();

			// The additional-data list may hold fewer entries than the device list, so get is only
			// called for an index it actually contains.
			if (nIndex < ICDataAll.GetAdditionalData(nGroupIndex).size())
			{
				ICatchStructDVRAdditional ic_addData = ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex);
				// The update time is stamped even when the main check failed and no other request
				// was made.
				ic_addData.m_dLastUpdate = new Date();
				ICDataAll.SetAdditionalData(nGroupIndex, nIndex, ic_addData);
			}
		}
		
		// Null is returned on every path, so the outcome reaches the UI only through the shared
		// data.
		return null;
	}
	
	/**
	 * Stores a single address as is, and several as a numbered list with each entry on its own
	 * line, e.g. two addresses give "\n1. a\n2. b"; a lookup failure or an empty result leaves an
	 * empty string.
	 */
	private void CheckRealIP(ICatchStructDVRCore ICData)
	{
		try
		{
			InetAddress[] InetAddr = InetAddress.getAllByName(ICData.m_sHost);
			
			if (InetAddr.length > 1)
			{
				String sIP = new String();
				
				for (int count = 0 ; count < InetAddr.length ; count++)
					sIP += "\n" + Integer.toString(count + 1) + ". " + InetAddr[count].getHostAddress();
				
				ICData.m_sRealIP = sIP;
			}
			else
			if (InetAddr.length == 1)
				ICData.m_sRealIP = InetAddr[0].getHostAddress();	
			else
				ICData.m_sRealIP = "";
		}
		catch(Exception e)
		{
			ICData.m_sRealIP = "";
			e.printStackTrace();
		}
	}

	/**
	 * Posts with no body and no Authorization header; bSucceed starts true and changes only on a
	 * 200 parse or an exception, so any other status code still returns true.
	 */
	private boolean DoAdditionalStatusCheck(int nGroupIndex, int nIndex)
	{
		ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(nGroupIndex).get(nIndex);
		boolean bSucceed = true;
		
		try
		{
			URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURLAdditional);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setInstanceFollowRedirects(true);
			// This call is static and changes the redirect default for every HttpURLConnection
			// created afterwards in the process, not only this one.
			HttpURLConnection.setFollowRedirects(true);
			connection.setConnectTimeout(m_nTimeout);
			connection.setReadTimeout(m_nTimeout);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);			
			connection.setRequestProperty("charset", "utf-8");			
			connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");			
			connection.setRequestProperty("Content-Type", "text/xml");			
			connection.connect();
			
			int result = connection.getResponseCode();
			
			if (HttpURLConnection.HTTP_OK == result)
			{
				String sAllMessage = GetResponseInString(connection.getInputStream());
				// The body has been read to the end before disconnect, so releasing the connection
				// here loses nothing.
				connection.disconnect();
				bSucceed = DoAdditionalStatusParse(nGroupIndex, nIndex, sAllMessage);
			}
		}
		catch(Exception e)
		{
			Log.e("Connection", "DoAdditionalStatusCheck socket error2");			
			e.printStackTrace();
			bSucceed = false;
 		}		

		return bSucceed;
	}
	
	/**
	 * Failures here are only logged; unlike the main check they do not mark a network error or set
	 * m_bNetworkErr.
	 */
	private void DoHistoryStatusCheck(int nGroupIndex, int nIndex)		
	{

		ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(nGroupIndex).get(nIndex);
			
		try
		{
			String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" + "<DVR Platform='Hi3520'> "
					+ "<GetConfiguration File='history.xml' /> " + "</DVR>";
			URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURLCommand);
			// Credentials are joined as "account:password" and Base64-encoded for the Basic
			// Authorization header; getBytes uses the platform default charset.
			String sURL = ICData.m_sAcc + ":" + ICData.m_sPass;
			byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
			String encoding = new String(encodedBytes); 
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setInstanceFollowRedirects(true);
			HttpURLConnection.setFollowRedirects(true);
			connection.setConnectTimeout(m_nTimeout);
			connection.setReadTimeout(m_nTimeout);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);			
			connection.setRequestProperty("charset", "utf-8");			
			connection.setRequestProperty("Authorization", "Basic " + encoding);			
			connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");			
			connection.setRequestProperty("Content-Type", "text/xml");	
			// The length counts default-charset bytes while writeBytes sends one byte per char;
			// the two agree because the request text is plain ASCII.
			connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
			// Opening the output stream already connects, so the later connect() call has no
			// further effect.
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			connection.connect();
			
			int result = connection.getResponseCode();
			
			if (HttpURLConnection.HTTP_OK == result)
			{
				String sAllMessage = GetResponseInString(connection.getInputStream());
				connection.disconnect();
				ICatchStructStaticData.DoHistoryParse(nGroupIndex, nIndex, sAllMessage);
			}
		}
		catch(Exception e)
		{
			Log.e("Connection", "DoHistoryStatusCheck socket error2");
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the response to the stored state: 200 is parsed by DoParse, 401 records a network error
	 * flagged IC_FLAG1, and any other code or an exception records IC_TRUE.
	 */
	private void DoMainStatusCheck(int nGroupIndex, int nIndex)
	{
		ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(nGroupIndex).get(nIndex);
					
		try
		{

			URL url = new URL("http://" + ICData.m_sHost + ":" + ICData.m_nPort + m_sURL);
			
			// The address lookup runs before the request, so the resolved IP is recorded even when
			// the request itself fails.
			CheckRealIP(ICData);
			
			String sURL = ICData.m_sAcc + ":" + ICData.m_sPass;
			byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
			String encoding = new String(encodedBytes); 
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setInstanceFollowRedirects(true);
			HttpURLConnection.setFollowRedirects(true);
			connection.setConnectTimeout(m_nTimeout);
			connection.setReadTimeout(m_nTimeout);
			connection.setRequestMethod("POST");
			// This overrides the true set a few lines above, so this request does not follow
			// redirects and a 3xx status falls into the generic error branch.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName);			
			connection.setRequestProperty("charset", "utf-8");			
			connection.setRequestProperty("Authorization", "Basic " + encoding);			
			connection.connect();
			
			int result = connection.getResponseCode();
			
			if (HttpURLConnection.HTTP_OK == result)
			{
				String sAllMessage = GetResponseInString(connection.getInputStream());
				connection.disconnect();
				DoParse(nGroupIndex, nIndex, sAllMessage);
			}
			else if (HttpURLConnection.HTTP_UNAUTHORIZED == result)
			{
				SetNetworkError(nGroupIndex, nIndex, ICatchEnumDVRBoolean.IC_FLAG1);
				connection.disconnect();
				m_bNetworkErr = true;
			}
			else
			{		
				SetNetworkError(nGroupIndex, nIndex, ICatchEnumDVRBoolean.IC_TRUE);
				connection.disconnect();
				m_bNetworkErr = true;
			}
		}
		catch(Exception e)
		{
			SetNetworkError(nGroupIndex, nIndex, ICatchEnumDVRBoolean.IC_TRUE);
			m_bNetworkErr = true;
			Log.e("Connection", "DoMainStatusCheck socket error2");					
			e.printStackTrace();	
		}
	}
	
	
	/**
	 * Keeps every line after the first until end of stream or a line equal to "--myboundary", each
	 * followed by "\n"; e.g. the lines "X", "<a/>", "--myboundary", "tail" give "<a/>\n".
	 */
	private String GetResponseInString(InputStream content) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(content));
        String line;
        StringBuilder sbEverything = new StringBuilder();
        
        // The first line is read and discarded before the loop, so it never reaches the result.
        line = in.readLine();
			
		do
		{
			try
			{
				line = in.readLine();
				
				if (line != null && !line.equals("--myboundary"))
					sbEverything.append(line + "\n");
				
				if (line == null || line.equals("--myboundary"))
					break;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// Rethrowing lets each caller's catch block treat an interrupted read as a failed
				// request.
				throw e;
			}
		}
		while (true);
		
		content.close();
		in.close();
		
		return sbEverything.toString();
	}
	
	/**
	 * Replaces the device's event entry with a fresh one that carries only the network flag, an
	 * unknown HD state and video loss -1, so earlier disk and temperature values are dropped.
	 */
	private void SetNetworkError(int nGroupIndex, int nIndex, ICatchEnumDVRBoolean bVal)
	{
		ICatchStructData ICDataAll = ICatchStructData.GetInstance();
		ICatchStructDVREvent ic_eventData = new ICatchStructDVREvent();
		ic_eventData.m_bNetworkError = bVal;
		ic_eventData.m_bHDError = ICatchEnumDVRBoolean.IC_UNKNOWN;
		ic_eventData.m_nVideoLoss = -1;			
		ICDataAll.SetEventData(nGroupIndex, nIndex, ic_eventData);			
		ICDataAll.SetLoadingStatus(nGroupIndex, nIndex, false);
		ICDataAll.SetDirty(true);
		
		// The error time and update counter change only when an event entry exists at this index.
		if (nIndex < ICDataAll.GetEventData(nGroupIndex).size())
		{
			ICDataAll.GetEventData(nGroupIndex).get(nIndex).m_dLastError = new Date();
			ICDataAll.IncrementUpdateIndex();
		}
	}
	
	/**
	 * Returns false only when the OEM check rejects the device; a parse exception is logged, and
	 * whatever was filled before it is still stored and true returned.
	 */
	private boolean DoAdditionalStatusParse(int nGroupIndex, int nIndex, String sDVRAdditional)
	{
		ICatchStructData ICDataAll = ICatchStructData.GetInstance();
		
		if (ICDataAll != null)
		{
			ICatchStructDVRAdditional ic_addData = ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex);
			ICatchStructDVREvent ic_evData = ICDataAll.GetEventData(nGroupIndex).get(nIndex);
			
			try
			{
				XmlPullParserFactory xmlparser;
				xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();				
				xpp.setInput(new StringReader(sDVRAdditional));
				String sToken;
				int eventType = xpp.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType != XmlPullParser.START_DOCUMENT && eventType != XmlPullParser.END_DOCUMENT)
					{
						if(eventType == XmlPullParser.START_TAG)
						{												
							sToken = xpp.getName();						
							
							if (sToken.compareTo("Protocol") == 0)
								ic_addData.m_sProtocol = xpp.getAttributeValue(null, "Family");
							else							
							if (sToken.compareTo("Platform") == 0)
							{
								ic_addData.m_sFWVersion = xpp.getAttributeValue(null, "Version"); 
								ic_addData.m_sHWModel = xpp.getAttributeValue(null, "Model"); 
								ic_addData.m_sBoardModel = xpp.getAttributeValue(null, "Board"); 	
								ic_addData.m_sUUID = xpp.getAttributeValue(null, "UUID"); 	
								ic_addData.m_sDevType = xpp.getAttributeValue(null, "Type"); 
								ic_addData.m_sOem = xpp.getAttributeValue(null, "OEM"); 
								ic_addData.m_sKey = xpp.getAttributeValue(null, "KEY");
								
								// The first m_sVersionDetector entry found inside the device type
								// sets the suffix: "Maya" gets '-' plus the 1-based index (a match
								// at index 1 gives "Maya-2"), any other protocol gets '_' plus
								// m_sRomansWord[count], "_HB" if the type contains "hb" in any
								// case, and "-spi" when the key's first m_nSPIDetection characters
								// equal an m_sSPIDetection entry.
								for (int count = 0 ; count < ICatchStructStaticData.m_sVersionDetector.length ; count++)
								{									
									if (ic_addData.m_sDevType.indexOf(ICatchStructStaticData.m_sVersionDetector[count]) != -1)
									{
										String sSPI = "";
										
										for (int count2 = 0 ; count2 < ICatchStructStaticData.m_sSPIDetection.length ; count2++)
										{
											if (ic_addData.m_sKey != null && ic_addData.m_sKey.substring(0, ICatchStructStaticData.m_nSPIDetection).equals(ICatchStructStaticData.m_sSPIDetection[count2]))
											{
												sSPI = "-spi";
												break;
											}
										}

										if (ic_addData.m_sProtocol.equals("Maya"))
											ic_addData.m_sProtocol += '-' + Integer.toString(count + 1) + sSPI;	
										else
										{		
											String sHB = "";
										
											if (ic_addData.m_sDevType.toLowerCase(Locale.getDefault()).contains("hb"))
												sHB = "_HB";							
										
											ic_addData.m_sProtocol += '_' + ICatchStructStaticData.m_sRomansWord[count] + sHB + sSPI;
										}
										
										break;
									}
								}
								
								// With this flag set, m_sFWKey is an allow list and a null OEM
								// passes; otherwise it is a deny list. A rejection sets the
								// firmware-prohibit flag, clears both records and returns before
								// SetAdditionalData runs.
								if (ICatchStructStaticData.m_bOnlyConnectToTheseFW)
								{
									boolean bSupported = false;
									
									for (int count = 0 ; count < ICatchStructStaticData.m_sFWKey.length ; count++)
									{
										if (ic_addData.m_sOem != null && ic_addData.m_sOem.equals(ICatchStructStaticData.m_sFWKey[count]))									
											bSupported = true;
									}
									
									if (!bSupported && ic_addData.m_sOem != null)
									{
										ic_evData.m_bFWProhibit = ICatchEnumDVRBoolean.IC_TRUE;							
										ic_evData.cleanUPData();							
										ic_addData.cleanUPData();
										return false;
									}
								}
								else
								{
									for (int count = 0 ; count < ICatchStructStaticData.m_sFWKey.length ; count++)
									{
										if (ic_addData.m_sOem != null && ic_addData.m_sOem.equals(ICatchStructStaticData.m_sFWKey[count]))									
										{
											ic_evData.m_bFWProhibit = ICatchEnumDVRBoolean.IC_TRUE;												
											ic_evData.cleanUPData();
											ic_addData.cleanUPData();
											return false;
										}
									}
								}
							}
						}
						else
						if (eventType == XmlPullParser.END_TAG)
						{						
							// Parsing stops at the closing DVR tag, so anything after it is
							// ignored.
							if (xpp.getName().equals("DVR"))
								break;
						}
					}
					
					eventType = xpp.next();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			ICDataAll.SetAdditionalData(nGroupIndex, nIndex, ic_addData);
		}

		return true;
	}
	
	/**
	 * Reads s as a hexadecimal number and returns its base-2 digits with no leading zeros, e.g.
	 * "1A" gives "11010"; input that is not hex throws NumberFormatException.
	 */
	static String hexToBin(String s)
	{
        return new BigInteger(s, 16).toString(2);
	}
	
	/**
	 * Builds a fresh event record from the status XML. Trigger tags do the work: VideoInput counts
	 * channels, VLOSS sets the plug flags, WriteErr and an empty Disk set the HD error, and a Disk
	 * recording with a matching SMART trigger enables the temperature read. Whatever was gathered
	 * is stored even if parsing stops on an exception.
	 */
	private void DoParse(int nGroupIndex, int nIndex, String sDVREvent)
	{
		if (ICatchStructData.GetInstance() != null)
		{
			ICatchStructDVREvent ic_eventData = new ICatchStructDVREvent();
			ic_eventData.m_bNetworkError = ICatchEnumDVRBoolean.IC_FALSE;
			ic_eventData.m_bHDError = ICatchEnumDVRBoolean.IC_FALSE;
			ic_eventData.m_sHDCapacity.clear();
			ic_eventData.m_sHDAvail.clear();
			ic_eventData.m_nHDNumber = 0;
			boolean bHDSmart = false;
			int nHDSmartID = 0;
			String sToken, sHDCapacity, sHDAvail;
			List<Boolean> bIsEverPlugged = new ArrayList<Boolean>();
			Boolean bPlugTemp;
			int nTotalChannel = 0;		
			
			try
			{
				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);				
				XmlPullParser xpp = xmlparser.newPullParser();
				// Everything up to and including the first newline is dropped; without a newline,
				// indexOf gives -1 and the whole string is kept.
				String s = sDVREvent.substring(sDVREvent.indexOf('\n') + 1);
				xpp.setInput(new StringReader(s));
				int eventType = xpp.getEventType();
				
				sToken = "";
				
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType != XmlPullParser.START_DOCUMENT && eventType != XmlPullParser.END_DOCUMENT)
					{
						if(eventType == XmlPullParser.START_TAG)
						{								
							sToken = xpp.getName();						
	
							if (sToken.compareTo("Trigger") == 0)
							{
								bHDSmart = false;
								String sAttToken = xpp.getAttributeValue(null, "Event");
								
								// The loop uses the VideoInput count seen so far, so those
								// triggers must come first. Bit i of Status sets channel i's flag,
								// e.g. Status 5 with 3 channels gives true, false, true.
								if (sAttToken.compareTo("VLOSS") == 0)
								{
									ic_eventData.m_nVideoLoss = Integer.parseInt(xpp.getAttributeValue(null, "Value"));
									int nVLossCounter = Integer.parseInt(xpp.getAttributeValue(null, "Status"));
									int nOffset = 1;
									
									for (int count = 0 ; count < nTotalChannel ; count++)
									{
										if ((nVLossCounter & nOffset) > 0)
										{
											nVLossCounter -= nOffset;
											bPlugTemp = true;
										}
										else
											bPlugTemp = false;										
										
										nOffset *= 2;
										bIsEverPlugged.add(bPlugTemp);																		
									}
								}
								else
								if (sAttToken.compareTo("VideoInput") == 0)
									nTotalChannel++;
								else								
								if (sAttToken.compareTo("WriteErr") == 0)
									ic_eventData.m_bHDError = ICatchEnumDVRBoolean.IC_TRUE;
								else								
								if (sAttToken.compareTo("Disk") == 0)
								{
									String sDiskNum = xpp.getAttributeValue(null, "Num");
									sHDCapacity = xpp.getAttributeValue(null, "Capacity");
									sHDAvail = xpp.getAttributeValue(null, "Available");

									// A Num of "0" adds no disk and sets the HD error, yet its
									// capacity and available strings are still appended, so those
									// lists can be longer than m_nHDNumber.
									ic_eventData.m_nHDNumber += (sDiskNum.equals("0") ? 0 : 1);
									ic_eventData.m_sHDCapacity.add(sHDCapacity);
									ic_eventData.m_sHDAvail.add(sHDAvail);
									
									if (sDiskNum.compareTo("0") == 0)
										ic_eventData.m_bHDError = ICatchEnumDVRBoolean.IC_TRUE;
									
									String sStatus = xpp.getAttributeValue(null, "Status");
		
									// The ID of a disk in "Record" status is remembered, and a
									// later SMART trigger with the same ID sets bHDSmart so the
									// Attribute tags after it are read.
									if (sStatus.compareTo("Record") == 0)									
										nHDSmartID = Integer.parseInt(xpp.getAttributeValue(null, "ID"));
								}
								else
								if (sAttToken.compareTo("SMART") == 0)
								{
									int nAttID = Integer.parseInt(xpp.getAttributeValue(null, "ID"));
									
									if (nHDSmartID == nAttID)
										bHDSmart = true;
								}
							}
							else
							if ((sToken.compareTo("Attribute") == 0) && bHDSmart)
							{
								int nAttID = Integer.parseInt(xpp.getAttributeValue(null, "ID"));
								
								// SMART attribute 194: drive temperature
								if (nAttID == 194)
								{
									String sAttRAW = xpp.getAttributeValue(null, "RAW");
									Log.i("Temperature","RAW in Text = " + sAttRAW);
									
									String sAttRawBin = hexToBin(sAttRAW);

									Log.i("Temperature","RAW in Binary = " + sAttRawBin);
									
									long lAttRawBinary = Long.parseLong(sAttRawBin, 2);
									
									// 6 * 64 / 8 allocates 48 bytes and the long is written
									// big-endian into the first 8; byteRaw2[3] is byteRaw1[2].
									// E.g. RAW "12345678ABCD" gives bytes 00 00 12 34 56 78 AB CD,
									// so 0x12 = 18 is stored.
									byte[] byteRaw1 = ByteBuffer.allocate(6 * Long.SIZE / 8).putLong(lAttRawBinary).array();									
									byte[] byteRaw2 = new byte[6];
									
									for (int i = 0 ; i < byteRaw2.length ; i++)
									{
										byteRaw2[i] = byteRaw1[byteRaw2.length - i - 1];
									}

									Log.i("Temperature","RAW final in Byte = " + byteRaw2[3] + " Group index = "  +  nGroupIndex + " device index = " + nIndex + " nHDSmartID = " + nHDSmartID);
									
									ic_eventData.m_nHDTemperature = byteRaw2[3];
									// The low byte of RAW (0xCD = 205 in that example) is computed
									// only for the log and is not stored.
									long nRes2 = Long.parseLong(sAttRAW, 16) & 0x00ff;
									Log.i("Temperature","temperature in Decimal = " + nRes2);
								}
							}
						}
						else
						if(eventType == XmlPullParser.END_TAG)
						{
							// sToken holds the latest start tag and is cleared at every end tag,
							// so this reset fires only when an end tag directly follows a Trigger
							// start. Otherwise bHDSmart stays set until the next Trigger begins.
							if (sToken.compareTo("Trigger") == 0)
								bHDSmart = false;
							
							sToken = "";
						}
					}
					
					eventType = xpp.next();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

	        // The event data, channel count, loading flag and plug flags are written together
	        // after parsing ends, whether it finished or stopped early.
	        ICatchStructData ICDataAll = ICatchStructData.GetInstance();
	        ICDataAll.SetEventData(nGroupIndex, nIndex, ic_eventData);
	        ICDataAll.SetChannelNumber(nGroupIndex, nIndex, nTotalChannel);
			ICDataAll.SetLoadingStatus(nGroupIndex, nIndex, false);
	        ICDataAll.SetEverPlugStatus(nGroupIndex, nIndex, bIsEverPlugged);
	        
	        if (nIndex < ICDataAll.GetEventData(nGroupIndex).size())
			{
	        	ICDataAll.GetEventData(nGroupIndex).get(nIndex).m_dLastError = new Date();
	        	ICDataAll.IncrementUpdateIndex();
			}

			ICDataAll.SetDirty(true);
		}
	}
}
