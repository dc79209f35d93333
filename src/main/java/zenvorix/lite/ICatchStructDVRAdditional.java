package zenvorix.lite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// struct that contain part of info about dvr
public class ICatchStructDVRAdditional 
{
	// database id
	public long m_lDBID;
	// position in group
	public int m_nChannelNumber;
	
	// first inload
	public boolean m_bInloading;
	// list on event from plugged cameras
	public List <Boolean> m_lbEverPlugged;
	// number of OK channels
	public int m_nVideoOK;	
	public ICatchEnumDVRMarker m_Marker;	
	//secure keys	
	public String m_sOem;	
	public String m_sKey;
	// system info
	public String m_sHWModel;
	public String m_sFWVersion;
	public String m_sBoardModel;
	public String m_sUUID;
	public String m_sDevType;
	public String m_sProtocol;
	
	// set of logs
	private List<List <ICatchStructLog>> m_VLossLog;
	private List<ICatchStructLog> m_RebootLog;
	private List<List <ICatchStructLog>> m_HDLog;
	private List<ICatchStructLog> m_NetworkLog;
	
	public String m_sAllLog; // raw log
	public Date m_dLastUpdate;
	
	//constructor
	public ICatchStructDVRAdditional()
	{
		//no database id yet
		m_lDBID = -1;
		//default position is UNKNOWN
		m_nChannelNumber = -1;		
		// not inloading by default
		m_bInloading = false;
		//create list for events
		m_lbEverPlugged = new ArrayList<Boolean>();
		// set video loss as all ok
		m_nVideoOK = 0;
		//set marker status
		m_Marker = ICatchEnumDVRMarker.IC_NONE;
		
		m_sOem = new String();
		m_sKey = new String();
		
		m_sHWModel = new String();
		m_sFWVersion = new String();
		m_sBoardModel = new String();
		m_sUUID = new String();
		m_sDevType = new String();
		m_sProtocol = new String();
		m_sAllLog = new String();
		
		//no update yet
		m_dLastUpdate = null;
		//create lists of logs
		m_VLossLog = new ArrayList<List <ICatchStructLog>>();
		// The log lists start empty rather than null, so the getters and DeleteAllLogs work before
		// any parse.
		m_RebootLog = new ArrayList<ICatchStructLog>();
		m_HDLog = new ArrayList<List <ICatchStructLog>>();
		m_NetworkLog = new ArrayList<ICatchStructLog>();
	}
		
	// erase all dynamic data for new deice
	public void cleanUPData()
	{
		// Logs are cleared in place, so lists taken earlier from the getters or passed to the
		// setters are emptied too.
		DeleteAllLogs();
		//string attributes
		m_sKey = "";
		m_sHWModel = "";
		m_sFWVersion = "";
		m_sBoardModel = "";
		m_sUUID = "";
		m_sDevType = "";
		m_sProtocol = "";
		m_sAllLog = "";
		//event variables
		m_nChannelNumber = -1;
		// m_lDBID, m_sOem, m_Marker, m_bInloading, m_nVideoOK and m_dLastUpdate are kept through
		// this reset.
		m_lbEverPlugged.clear();				
	}
	
	// delete all log information
	public void DeleteAllLogs()
	{
		for(int i = 0; i < m_VLossLog.size(); i++)
		{
			// Each inner list is emptied before the outer one is cleared, which also reaches inner
			// lists still shared elsewhere.
			m_VLossLog.get(i).clear(); //one by one
		}
		m_VLossLog.clear(); //set of logs
		//set of logs from DVR
		m_RebootLog.clear();
		//all HDD logs
		for(int i = 0; i < m_HDLog.size(); i++)
		{
			m_HDLog.get(i).clear(); // one by one
		}
		m_HDLog.clear();
		m_NetworkLog.clear();
	}
	
	//video loss set
	public void SetVLossLog(List<List <ICatchStructLog>> VLossLog)
	{
		// Stores the caller's list itself, not a copy, so later changes by either side are shared.
		m_VLossLog = VLossLog;		
	}
	
	//get vlog
	public List < List <ICatchStructLog>> GetVLossLogs()
	{
		// Returns the live list; a caller that changes it changes this object's log.
		return m_VLossLog;
	}

	// hdd error log save	
	public void SetHDLog(List <List <ICatchStructLog>> HDLog)
	{
		m_HDLog = HDLog;		
	}
	
	//get HD log
	public List<List <ICatchStructLog>> GetHDLogs()
	{
		return m_HDLog;
	}

	//log about rebots set
	public void SetRebootLog(List <ICatchStructLog> RebootLog)
	{
		m_RebootLog = RebootLog;
	}
	
	// network status log set	
	public void SetNetworkLog(List <ICatchStructLog> NetworkLog)
	{
		m_NetworkLog = NetworkLog;
	}
	
	//getters
	public List <ICatchStructLog> GetRebootLogs()
	{
		return m_RebootLog;
	}
	//get network logs
	public List <ICatchStructLog> GetNetworkLogs()
	{
		return m_NetworkLog;
	}
}
