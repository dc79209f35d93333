package zenvorix.lite;

import android.os.Build;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//contains all statuc data for iCatch lite
public class ICatchStructStaticData 
{	
	// current device API version
	public static int m_nCurrentApiVersion = Build.VERSION.SDK_INT;
	
	public static String m_sAcc = "report";
	public static String m_sPass = "YOUR_PASSWORD";
	public static String m_sAppName =  "ZenvoRix";
	public static boolean m_bIsTesting = false;
	public static int m_nTestDevice = 100;
	public static int m_nMaxDevices = 32;
	public static int m_nMaxHD = 7;
	public static int m_nMaxLog = 5;
			
	//old chipset detector
	public static String m_sVersionDetector[] = new String[] {"3531", "3521", "3520A", "3520D", "3535"};
	public static String m_sRomansWord[] = new String[] {"I", "II", "III", "IV", "V"};
	public static int m_nSPIDetection = 3;
	public static String m_sSPIDetection[] = new String[] {"Z09", "qDs", "4e9", "RU2"};
	
	//host suffixes
	public static String m_sHostList[] = new String[] {".dvr.example", ""};
	
	//expiry check
	public static boolean m_bNeedToCheckExpiry = false;
	public static String m_sCareType = "D";
	/**
	 * Built once at class load from m_sCareType, which is declared first, so the URL ends in
	 * type=D. Later changes to m_sCareType do not update it.
	 */
	public static String m_sExpiryURL = "http://expiry.example/get.php?type=" + m_sCareType;
	// only first time default key for folder
	public static Integer m_nDefaultFolderKey = 88888888;
	
	// for connect to only speciefc key
	public static boolean m_bOnlyConnectToTheseFW = false;
	public static String m_sFWKey[] = new String[] {"ZnIAZv4BD", "ZnIAZv4BDo"};
		
	//process history request
	public static void DoHistoryParse(int nGroupIndex, int nIndex, String sDVRHistory )
	{
		// Starts true so parsing is skipped unless a CDATA section with content is found.
		boolean bSkipToEnd = true; // trat like NULL
		//get main struct
		ICatchStructData ICDataAll = ICatchStructData.GetInstance();
		// Any exception, including one from null input or a bad number, is printed and swallowed;
		// the caller gets no signal.
		try
		{
			//something wrong wth main container
			if(ICDataAll != null)
			{		
				//only for existing device entry
				if(nIndex < ICDataAll.GetAdditionalData(nGroupIndex).size())
				{
					//save xml as it is
					ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex).m_sAllLog = sDVRHistory;
				}
							
				// parser				
			    XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
			    xmlparser.setNamespaceAware(true);
			    XmlPullParser xpp = xmlparser.newPullParser();
			    
			    //if something goes well
			    if (!sDVRHistory.equals(""))
			    {							    						    			    	
			    	// Keeps the text after the first "CDATA[" marker, which is 6 characters long.
			    	// For example, "<![CDATA[<DVR>" has the marker at 3, so parsing starts at 9,
			    	// on "<DVR>".
			    	String sLog = sDVRHistory.substring(sDVRHistory.indexOf("CDATA[") + 6);
			    	// empty CDATA section means nothing to parse
			    	bSkipToEnd = sLog.startsWith("]]>");
			    	xpp.setInput( new StringReader ( sLog) );
			    					    				    	
			    	parseHistory( nGroupIndex,  nIndex,  xpp, bSkipToEnd);
			    }
			}			    
	    }
	    catch (Exception e) 
	    {	    	
			e.printStackTrace();						
	    }				
	}
	
	// for parser of XML formatted data
	public static void parseHistory(int nGroupIndex, int nIndex, XmlPullParser xpp, boolean bSkipToEnd) throws Exception
	{		
		//get main class
		ICatchStructData ICDataAll = ICatchStructData.GetInstance();
		// all logs an ist of logs
		List <List <ICatchStructLog>> allVLossLog = new ArrayList<List <ICatchStructLog>>();
		// Logs go into fresh lists and replace the stored ones only after the loop, so an
		// exception outside the per-record catches leaves the stored logs as they were. With
		// bSkipToEnd true the loop is skipped and the stored logs become empty. The entry at
		// nIndex must exist when saving, or the exception reaches the caller.
		List <List <ICatchStructLog>> allHDLog = new ArrayList<List <ICatchStructLog>>();
		List <ICatchStructLog> allRebootLog = new ArrayList<ICatchStructLog>();
		List <ICatchStructLog> allNetworkLog = new ArrayList<ICatchStructLog>();		
	    
		// parse status
		String sParseStatus = "none";
		// -1 means no current channel or disk. A Status record read in that state fails on get(-1)
		// and is dropped by its catch.
		int nChannelNum = -1;
		int nHDNum = -1;
	        	        
		// current parser event
	    int eventType = xpp.getEventType();
	    // parse till ens
	    parseLoop:
	    while (eventType != XmlPullParser.END_DOCUMENT && bSkipToEnd == false) 
	    {		    	
	    	//special parts
	        switch(eventType) 
	        {
	         	//skip this part 
	            case XmlPullParser.START_DOCUMENT: 
	            {
	                break;
	            }
	            // process opening tags
	            case XmlPullParser.START_TAG: 
	            {
	            	// sParseStatus is set by the section tags and decides how a Status tag is
	            	// read. It is never reset, so a Status tag after a section ends still belongs
	            	// to that section.
	            	String sToken = xpp.getName(); //get current token - starter	        
					
				    //only events
				    if(sToken.compareTo("VideoLoss") == 0)
				    {
				    	//save the point to video loss
				    	sParseStatus = "VLoss";
				    	
				    	//insert new additional item if necessary
			    		while(nIndex >= ICDataAll.GetAdditionalData(nGroupIndex).size())
				    	{
				    		//create new item
				    		ICatchStructDVRAdditional aAdd = new ICatchStructDVRAdditional();
				    		//save
				    		ICDataAll.SetAdditionalData(nGroupIndex, nIndex, aAdd);
				    	}
			    		
				    	//get number of properly received channels 
				    	ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex).m_nVideoOK = 
			    			Integer.parseInt(xpp.getAttributeValue(null, "hasVideoListStatus"));
				    }
				    //clannel number
				    else if(sToken.compareTo("Channel") == 0 && sParseStatus.equals("VLoss"))
				    {	
				    	//get the channel numder
				    	nChannelNum = Integer.parseInt(xpp.getAttributeValue(null, "ID"));
				    	//channel has to fit into the video loss bitset
				    	if(nChannelNum < 0 || nChannelNum >= Integer.SIZE)
				    		nChannelNum = -1;
				    	//insert new event channels for saving logs
				    	while(nChannelNum + 1 > allVLossLog.size())
				    	{
				    		// IDs 0 to 31 are kept (Integer.SIZE is 32); others become -1 and
				    		// create no list. Lists are padded so the index equals the channel ID:
				    		// a first channel ID of 3 creates lists 0 to 3.
				    		List <ICatchStructLog> listVLossLog = new ArrayList<ICatchStructLog>(); //create list
				    		allVLossLog.add(listVLossLog); //insert
				    	}
				    } // Video loss log
				    else if(sToken.compareTo("Status") == 0 && sParseStatus.equals("VLoss"))
				    {
				    	// Enable 0 maps to IC_TRUE and any other value to IC_FALSE. A missing or
				    	// non-numeric attribute throws and drops the record.
				    	ICatchStructLog aVLossLog = new ICatchStructLog();
				    	try
				    	{
				    		//set status
					    	aVLossLog.m_Status = (Integer.parseInt(xpp.getAttributeValue(null, "Enable")) == 0 ? 
				    			ICatchEnumDVRBoolean.IC_TRUE : ICatchEnumDVRBoolean.IC_FALSE);
				    						    				    	
					    	//cnversion
					    	long lDate = Integer.parseInt(xpp.getAttributeValue(null, "TimeStamp"));
					    	
					    	// TimeStamp is read in seconds as an int, so a value beyond 2147483647
					    	// throws and drops the record, and -1 leaves m_Time null. lDate is a
					    	// long, so multiplying by 1000 cannot overflow: 1500000000 s gives
					    	// 1500000000000 ms.
					    	if(lDate != -1) // valid date
					    	{
					    		if(aVLossLog.m_Time == null)
					    		{
					    			aVLossLog.m_Time = new Date(lDate * 1000); //second to miliseconds
					    		}
					    		else
					    		{
					    			aVLossLog.m_Time.setTime(lDate * 1000); //second to miliseconds
					    		}
					    	}
				    						    				    	
					    	allVLossLog.get(nChannelNum).add(aVLossLog); // save all data
				    	}
				    	catch(Exception ex)
				    	{
				    		ex.printStackTrace();
				    	}
				    }// HDD log
				    else if(sToken.compareTo("Status") == 0 && sParseStatus.equals("HD"))
				    {
				    	ICatchStructLog aHDLog = new ICatchStructLog();
				    	try
				    	{
				    		// A missing Status attribute throws on equals and drops the record.
				    		// Record maps to IC_TRUE, Idle to IC_FLAG1 and anything else to
				    		// IC_FALSE.
				    		String  sStatus = xpp.getAttributeValue(null, "Status");
				    		if(sStatus.equals("Record"))
				    			aHDLog.m_Status = ICatchEnumDVRBoolean.IC_TRUE;
					    	else if(sStatus.equals("Idle"))
				    			aHDLog.m_Status = ICatchEnumDVRBoolean.IC_FLAG1;
					    	else
				    			aHDLog.m_Status = ICatchEnumDVRBoolean.IC_FALSE;
					    		
				    						    				    	
					    	//cnversion
					    	long lDate = Integer.parseInt(xpp.getAttributeValue(null, "TimeStamp"));
					    	
					    	if(lDate != -1) // valid date
					    	{
					    		if(aHDLog.m_Time == null)
					    		{
					    			aHDLog.m_Time = new Date(lDate * 1000); //second to miliseconds
					    		}
					    		else
					    		{
					    			aHDLog.m_Time.setTime(lDate * 1000); //second to miliseconds
					    		}
					    	}
				    						    				    	
					    	allHDLog.get(nHDNum).add(aHDLog); // save all data
				    	}
				    	catch(Exception ex)
				    	{
				    		ex.printStackTrace();
				    	}
				    }	
				    else if(sToken.compareTo("Status") == 0 && sParseStatus.equals("Reboot"))
				    {
				    	// This is the reverse sense to video loss: PowerOn 0 maps to IC_FALSE and
				    	// any other value to IC_TRUE.
				    	ICatchStructLog aRebootLog = new ICatchStructLog();
				    	try
				    	{
				    		//set status
					    	aRebootLog.m_Status = (Integer.parseInt(xpp.getAttributeValue(null, "PowerOn")) == 0 ? 
				    			ICatchEnumDVRBoolean.IC_FALSE : ICatchEnumDVRBoolean.IC_TRUE);
				    						    				    	
					    	//cnversion
					    	long lDate = Integer.parseInt(xpp.getAttributeValue(null, "TimeStamp"));
					    	
					    	if(lDate != -1) // valid date
					    	{
					    		if(aRebootLog.m_Time == null)
					    		{
					    			aRebootLog.m_Time = new Date(lDate * 1000); //second to miliseconds
					    		}
					    		else
					    		{
					    			aRebootLog.m_Time.setTime(lDate * 1000); //second to miliseconds
					    		}
					    	}
				    						    				    	
					    	allRebootLog.add( aRebootLog); // save all data
				    	}
				    	catch(Exception ex)
				    	{
				    		ex.printStackTrace();
				    	}
				    }
				    // network error
				    else if(sToken.compareTo("Status") == 0 && sParseStatus.equals("Network"))
				    {
				    	// LinkOn 0 maps to IC_FALSE and anything else to IC_TRUE; m_content gets
				    	// the IP attribute, or null when it is absent.
				    	ICatchStructLog aNetworkLog = new ICatchStructLog();
				    	try
				    	{
				    		//set status
					    	aNetworkLog.m_Status = (Integer.parseInt(xpp.getAttributeValue(null, "LinkOn")) == 0 ? 
				    			ICatchEnumDVRBoolean.IC_FALSE : ICatchEnumDVRBoolean.IC_TRUE);
					    	
					    	// IP address that set
					    	aNetworkLog.m_content = xpp.getAttributeValue(null, "IP");
				    						    				    	
					    	//conversion
					    	long lDate = Integer.parseInt(xpp.getAttributeValue(null, "TimeStamp"));
					    	
					    	if(lDate != -1) // valid date
					    	{
					    		if(aNetworkLog.m_Time == null)
					    		{
					    			aNetworkLog.m_Time = new Date(lDate * 1000); //second to miliseconds
					    		}
					    		else
					    		{
					    			aNetworkLog.m_Time.setTime(lDate * 1000); //second to miliseconds
					    		}
					    	}
				    						    				    	
					    	allNetworkLog.add( aNetworkLog); // save all data
				    	}
				    	catch(Exception ex)
				    	{
				    		ex.printStackTrace();
				    	}
				    }
				    //hardware 
				    else if(sToken.compareTo("HDDInfo") == 0)
				    {
				    	sParseStatus = "HD";
				    }	
				    //for HD create new one list
				    else if(sToken.compareTo("HDD") == 0 && sParseStatus.equals("HD"))
				    {
				    	//get HDD number
				    	nHDNum = Integer.parseInt(xpp.getAttributeValue(null, "ID"));
				    	//HDD number has to stay within supported disks
				    	if(nHDNum < 0 || nHDNum > m_nMaxHD)
				    		nHDNum = -1;
				    	//insert new HDD lists for saving logs
				    	while(nHDNum + 1 > allHDLog.size())
				    	{
				    		// Disk IDs 0 to m_nMaxHD (7) are kept, so there are at most 8 lists;
				    		// padding keeps the index equal to the disk ID.
				    		List <ICatchStructLog> listHDLog = new ArrayList<ICatchStructLog>(); //create list
				    		allHDLog.add(listHDLog); //insert
				    	}
				    } 
				    else if(sToken.compareTo("RebootInfo") == 0)
				    {
				    	sParseStatus = "Reboot";
				    }
				    else if(sToken.compareTo("NetworkInfo") == 0)
				    {
				    	sParseStatus = "Network";
				    }
				    
	                break;
	            }
	            // closing tags
	            case XmlPullParser.END_TAG: 
	            {
	            	//main part ends
	            	if(xpp.getName().equals("DVR"))
	            	{
	            		// A labeled break is needed here: a plain break would only leave the
	            		// switch and keep reading past the closing DVR tag.
	            		break parseLoop;
	            	}
	                break;
	            }
	            default :
	            {                   
	                break;
	            }
	        }
	        //next elemnt
		    eventType = xpp.next();
	    }	    		
	    
	    //parsing away, save values
    	ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex).DeleteAllLogs();
    	ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex).SetVLossLog(allVLossLog);
    	ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex).SetHDLog(allHDLog);
    	ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex).SetRebootLog(allRebootLog);
    	ICDataAll.GetAdditionalData(nGroupIndex).get(nIndex).SetNetworkLog(allNetworkLog);
	}
}
