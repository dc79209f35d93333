package zenvorix.lite;

import java.util.Date;

// struct that represents log events
public class ICatchStructLog 
{
	//date and if the device was in anbnormal state
	public ICatchEnumDVRBoolean m_Status;	
	public Date m_Time; 
	public String m_content;
	
	//default info for log
	public ICatchStructLog()
	{
		//unknown by default
		m_Status = ICatchEnumDVRBoolean.IC_UNKNOWN;
		// These stay null unless the parser fills them: time needs a valid timestamp, and content
		// is set only for network entries.
		m_Time = null;
		m_content = null;
	}
}
