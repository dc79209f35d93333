package zenvorix.lite;

// struct that represents the folder info basic
public class ICatchStructFolderCore 
{
	public long m_lDBID;
	public String m_sName;
		
	public boolean m_bOpened;
	
	//constructor
	public ICatchStructFolderCore()
	{
		// -1 is the default id until one is assigned.
		m_lDBID = -1;
		m_sName = new String();		
		//unopened or close
		m_bOpened = false;
	}	
}
