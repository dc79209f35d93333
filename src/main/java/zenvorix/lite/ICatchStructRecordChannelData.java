/*
 * Holds one channel's recording settings in two groups of fields, prefixed Conti and Ev, each with
 * an enable string, width, height, frame rate, quality and audio string; only the Ev group adds
 * pre and post values.
 */
package zenvorix.lite;

//camera record struct
public class ICatchStructRecordChannelData 
{
	public String m_sType;
	public String m_sContiEnable;
	public Integer m_nContiWidth;
	public Integer m_nContiHeight;
	public Integer m_nContiFPS;
	public Integer m_nContiQuality;
	public String m_sContiAudio;
	
	public String m_sEvEnable;	
	public Integer m_nEvWidth;
	public Integer m_nEvHeight;
	public Integer m_nEvFPS;
	public Integer m_nEvQuality;
	public Integer m_nEvPre;
	public Integer m_nEvPost;
	public String m_sEvAudio;
	
	/**
	 * Strings start empty and numbers at 0, so a new instance has no null fields.
	 */
	public ICatchStructRecordChannelData()
	{		
		m_sType = new String();		
		m_sContiEnable = new String();
		m_nContiWidth = 0;
		m_nContiHeight = 0;
		m_nContiFPS = 0;
		m_nContiQuality = 0;
		m_sContiAudio = new String();
		
		m_sEvEnable = new String();
		m_nEvWidth = 0;
		m_nEvHeight = 0;
		m_nEvFPS = 0;
		m_nEvQuality = 0;
		m_nEvPre = 0;
		m_nEvPost = 0;
		m_sEvAudio = new String();
		
	}
}
