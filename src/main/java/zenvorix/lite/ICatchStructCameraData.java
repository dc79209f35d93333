/*
 * Describes one camera type: its name, a list of ICatchStructCameraCore size entries, and
 * frame-rate, quality and pre-alarm limits.
 */
package zenvorix.lite;

import java.util.ArrayList;
import java.util.List;

// camera struct
public class ICatchStructCameraData 
{
	public String m_sCameraType;
	public List<ICatchStructCameraCore> m_CameraDesc;
	
	public Integer m_nMaxFPS;
	public Integer m_nMinQuality;
	public Integer m_nMaxQuality;
	public Integer m_nMinPreAlarm;
	public Integer m_nMaxPreAlarm;
	
	public ICatchStructCameraData()
	{
		m_sCameraType = new String();
		// The entry list starts empty, not null.
		m_CameraDesc = new ArrayList<ICatchStructCameraCore>();
		
		m_nMaxFPS = 0;
		m_nMinQuality = 0;
		m_nMaxQuality = 0;
		m_nMinPreAlarm = 0;
		m_nMaxPreAlarm = 0;
	}
}
