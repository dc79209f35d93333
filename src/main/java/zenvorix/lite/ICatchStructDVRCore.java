/*
 * Holds a DVR's connection settings (alias, host, account, password, port, real IP) and customer
 * contact details as public fields.
 */
package zenvorix.lite;

// sturect that contains basic info about dvr			
public class ICatchStructDVRCore
{
	public String m_sAlias;
	public String m_sHost;
	public String m_sAcc;
	public String m_sPass;
	public Integer m_nPort;
	public String m_sRealIP;
	public String m_sCustName;
	public String m_sCustCell;
	public String m_sCustTel;
	public String m_sCustAddress;
	public String m_sCustEmail;
	public String m_sCustMemo;
	
	/**
	 * Every string starts as an empty string and the port as 0, so a new instance has no null
	 * fields.
	 */
	public ICatchStructDVRCore()
	{
		m_sAlias = new String();
		m_sHost = new String();
		m_sAcc = new String();
		m_sPass = new String();
		m_nPort = 0;
		m_sRealIP = new String();
		m_sCustName = new String();
		m_sCustCell = new String();
		m_sCustTel = new String();
		m_sCustAddress = new String();
		m_sCustEmail = new String();
		m_sCustMemo = new String();
	}	
}
