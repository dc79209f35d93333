package zenvorix.lite;

import java.util.Date;

public class ICatchLinkedListSortDeviceStruct 
{
	public Date m_LastErrorDate;
	
	//we use these 2 values to sort out the linked List
	public int m_nDeviceIndex;
	
	/**
	 * Stores the given Date reference as is, without copying it.
	 */
	public ICatchLinkedListSortDeviceStruct(int nIndex, Date dLastError)
	{
		m_nDeviceIndex = nIndex;
		m_LastErrorDate = dLastError;
	}
}
