/*
 * Holds one camera size and frame-rate entry as public boxed Integers, each starting at 0 rather
 * than null.
 */
package zenvorix.lite;

//camera resolution struct
public class ICatchStructCameraCore 
{
	public Integer m_nDispWidth;
	public Integer m_nDispHeight;
	public Integer m_nWidth;
	public Integer m_nHeight;
	public Integer m_nWeight;
	public Integer m_nFrameRate;
	
	public ICatchStructCameraCore()
	{
		
		m_nDispWidth = 0;
		m_nDispHeight = 0;
		m_nWidth = 0;
		m_nHeight = 0;
		m_nWeight = 0;
		m_nFrameRate = 0;
	}
}
