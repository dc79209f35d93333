package zenvorix.lite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// struct that save the dynamic info about DVR
public class ICatchStructDVREvent 
{
	// event information
	public int m_nVideoLoss;
	public ICatchEnumDVRBoolean m_bHDError;
	public ICatchEnumDVRBoolean m_bNetworkError;
	public ICatchEnumDVRBoolean m_bFWProhibit;
	
	public Date m_dLastError;
	public int m_nHDNumber;
	public List<String> m_sHDCapacity;
	public List<String> m_sHDAvail;
	public int m_nHDTemperature;

	//constructor
	public ICatchStructDVREvent()
	{	
		// -1 marks an unknown video loss state (see IsVUnknown); only values above 0 count as
		// loss.
		m_nVideoLoss = -1;
		m_bHDError = ICatchEnumDVRBoolean.IC_UNKNOWN;
		m_bNetworkError = ICatchEnumDVRBoolean.IC_UNKNOWN;
		m_bFWProhibit = ICatchEnumDVRBoolean.IC_UNKNOWN;
		
		m_dLastError = null;
		m_nHDNumber = 0;
		m_sHDCapacity = new ArrayList<String>();
		m_sHDAvail = new ArrayList<String>();
		m_nHDTemperature = -1;
	}
	
	// all dynamic data destroy
	public void cleanUPData()
	{
		// m_bFWProhibit, m_dLastError and m_nHDTemperature are not reset here.
		m_nVideoLoss = -1;
		m_nHDNumber = 0;
		m_sHDCapacity.clear();
		m_sHDAvail.clear();
		m_bHDError = ICatchEnumDVRBoolean.IC_UNKNOWN;
		m_bNetworkError = ICatchEnumDVRBoolean.IC_UNKNOWN;
	}
	
	//function check for network auth problem
	public boolean IsAuthError()
	{
		// An auth problem shows as IC_FLAG1 on the network flag or as a true firmware prohibition;
		// plain IC_TRUE on the network flag does not count.
		return (ICatchEnumDVRBoolean.IC_FLAG1 == m_bNetworkError) ||
				(ICatchEnumDVRBoolean.IC_TRUE == m_bFWProhibit);
	}
			
	//function check for error in input variable
	public boolean IsError(List <Boolean> lbVLoss)
	{		
		//check only in only loss
		if((ICatchEnumDVRBoolean.IC_TRUE == m_bHDError) || //pr video loss error
			(ICatchEnumDVRBoolean.IC_TRUE == m_bNetworkError) ||
			(ICatchEnumDVRBoolean.IC_FLAG1 == m_bNetworkError) ||
			(ICatchEnumDVRBoolean.IC_TRUE == m_bFWProhibit) ||
			(0 < m_nVideoLoss)) //video loss			
		{
			//if video error exist
			if(0 < m_nVideoLoss)
			{
				//process event channels
				int nOffset = 1; //offset for bits
				int nVideoLossTemp = m_nVideoLoss; //bitset
				//for all channels
				for(int i = 0; i < lbVLoss.size(); i++)
				{
					//if event in some chnnel is true
					if(lbVLoss.get(i) && (nVideoLossTemp & nOffset) != 0)
					{									
						// A positive m_nVideoLoss counts only when a channel that ever had a
						// camera has its bit set; otherwise only the HD, network and firmware
						// flags decide. lbVLoss is read only when m_nVideoLoss is above 0.
						return true; //real loss						
					}
					
					//next bit
					nOffset *= 2;
				}
				
				//if orher error exist
				return (ICatchEnumDVRBoolean.IC_TRUE == m_bHDError) || //pr video loss error
						(ICatchEnumDVRBoolean.IC_TRUE == m_bNetworkError) || //video loss
						(ICatchEnumDVRBoolean.IC_FLAG1 == m_bNetworkError) ||
						(ICatchEnumDVRBoolean.IC_TRUE == m_bFWProhibit); //FW crash	
			}		
			
			//some other errors					
			return true;
		}
		else // no any kind of errors
			return false;
	
	}
	
	// check for any error wothout event channels
	public boolean IsError()
	{
		//any kind of errors
		boolean nError = false;
		//check error for only loss
		if((ICatchEnumDVRBoolean.IC_TRUE == m_bHDError) || //pr video loss error
				(ICatchEnumDVRBoolean.IC_TRUE == m_bNetworkError) ||
				(ICatchEnumDVRBoolean.IC_FLAG1 == m_bNetworkError) ||
				(ICatchEnumDVRBoolean.IC_TRUE == m_bFWProhibit) ||
				(0 < m_nVideoLoss)) //video loss			
		{
			//if video error has been discovered
			if(0 < m_nVideoLoss)
			{
				//check the error in othe parts
				nError = (ICatchEnumDVRBoolean.IC_TRUE == m_bHDError) || //pr video loss error
						(ICatchEnumDVRBoolean.IC_TRUE == m_bNetworkError) || //vl
						(ICatchEnumDVRBoolean.IC_FLAG1 == m_bNetworkError) ||
						(ICatchEnumDVRBoolean.IC_TRUE == m_bFWProhibit); //crash
			}		
			else
			{
				//only other errors			
				nError = true;
			}
		}
		
		// Without channel flags, video loss never counts on its own. For example, m_nVideoLoss 3
		// with every other flag IC_FALSE gives false.
		return nError;
	}
	
	//function check for HD error
	public boolean IsHDError()
	{
		//get from it member
		return (ICatchEnumDVRBoolean.IC_TRUE == m_bHDError);
	}
	
	// HD error together with video error
	public boolean IsHVError(List <Boolean> lbVLoss)
	{
		// && short-circuits, so lbVLoss is read only when the HD flag is IC_TRUE.
		return (ICatchEnumDVRBoolean.IC_TRUE == m_bHDError)&& //HD error
				IsVError(lbVLoss); //and video error
	}
	
	// only network error
	public boolean IsNError()
	{
		//get from member
		return (ICatchEnumDVRBoolean.IC_TRUE == m_bNetworkError);
	}
	
	//only video error
	public boolean IsVError(List <Boolean> lbVLoss)
	{
		//is video loss
		if(0 < m_nVideoLoss)
		{
			//process event channels
			int nOffset = 1; //init offset for binar
			int nVideoLossTemp = m_nVideoLoss; //set of bits for only video loss
			
			//loop to get if any real event in some channels
			for(int i = 0; i < lbVLoss.size(); i++)
			{
				if(lbVLoss.get(i) && (nVideoLossTemp & nOffset) != 0)
				{											
					// A channel that ever had a camera and has its bit set counts as loss. An
					// empty list gives false even when m_nVideoLoss is positive.
					return true; //real video loss spoted				
				}
				
				nOffset *= 2; //ione more bit				
			}
		}
		
		// no any event video loss
		return false;				
	}
	
	//function unknow video error
	public boolean IsVUnknown()
	{
		return m_nVideoLoss == -1; // value of unknown
	}
	
	//not among processing 
	public boolean IsGray()
	{
		//all uknown errors
		return ICatchEnumDVRBoolean.IC_UNKNOWN == m_bHDError &&
				ICatchEnumDVRBoolean.IC_UNKNOWN == m_bNetworkError &&
				ICatchEnumDVRBoolean.IC_UNKNOWN == m_bFWProhibit;				
	}
}
