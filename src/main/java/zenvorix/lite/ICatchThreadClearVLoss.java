/*
 * Sends a "clear trigger status" XML command as an HTTP POST with Basic authentication to one
 * recorder entry held in ICatchStructData. The entry is chosen by two index strings passed to
 * execute. Network failures are only logged, and the task returns null in every case.
 */
package zenvorix.lite;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

class ICatchThreadClearVLoss extends AsyncTask<String, Void, Boolean> 
{
		/**
		 * Milliseconds; applied to both the connect and the read timeout.
		 */
		public final int m_nTimeout;
		public final String m_sURLCommand;
		
		ICatchThreadClearVLoss()
		{
			m_nTimeout = 10000;
			m_sURLCommand = "/dvr/cmd";
		}
		
		@Override
		protected Boolean doInBackground(String... sIndex) 
		{
			HttpURLConnection oHttp = null;

			if(ICatchStructData.GetInstance() != null)
			{
				// The first argument is the group and the second the entry within it. Parse or
				// lookup errors here occur outside the try block, so they propagate out of the
				// task.
				int nGroupIndex = Integer.parseInt(sIndex[0]);
				int nIndex = Integer.parseInt(sIndex[1]);
				ICatchStructDVRCore ICData = ICatchStructData.GetInstance().GetData(nGroupIndex).get(nIndex);
				
				try
				{
					String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
								 	       "<DVR Platform='Hi3520'>" +
											  "    <ClearTriggerStatus /></DVR>";
									
					URL url = new URL("http://" + ICData.m_sHost+ ":" + ICData.m_nPort + m_sURLCommand);

			 		// Credentials are joined as "account:password" and Base64-encoded for the
			 		// Basic header, e.g. "a:b" becomes "YTpi".
			 		final String sURL = ICData.m_sAcc + ":" + ICData.m_sPass;
			 		byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
			 		String encoding = new String(encodedBytes); // Authorization
		 		
		 			oHttp = (HttpURLConnection) url.openConnection();
					oHttp.setInstanceFollowRedirects(true);
					HttpURLConnection.setFollowRedirects(true);
					oHttp.setConnectTimeout(m_nTimeout);
					oHttp.setReadTimeout(m_nTimeout);
					oHttp.setRequestMethod("POST");
					
					// This later call replaces the true set earlier, so this connection does not
					// follow redirects.
					oHttp.setInstanceFollowRedirects(false);
					oHttp.setUseCaches(false);
					oHttp.setDoOutput(true);
									
					// Send the credentials with the header
					oHttp.setRequestProperty("User-Agent", ICatchStructStaticData.m_sAppName); 
					oHttp.setRequestProperty( "charset", "utf-8");
					oHttp.setRequestProperty("Authorization", "Basic " + encoding); 
					oHttp.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");           
					oHttp.setRequestProperty("Content-Type", "text/xml");
					// The length is counted in default-charset bytes, while writeBytes writes one
					// byte per char; the two agree because the payload is ASCII.
					oHttp.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
	
					DataOutputStream wr = new DataOutputStream(oHttp.getOutputStream());
					wr.writeBytes(urlParameters);
					wr.flush();
					wr.close();
			
			 		oHttp.connect();
					int result = oHttp.getResponseCode();
				
					if (HttpURLConnection.HTTP_OK == result) 
					{
						oHttp.disconnect();
					}
				}
				catch (Exception e)
				{
					// Any I/O or HTTP failure ends here, and finally still releases the
					// connection.
					Log.e("Connection", "socket error2");
					e.printStackTrace();
				}
				finally
				{
					if (oHttp != null)
						oHttp.disconnect();
				}
				
			}
			
			// Callers receive null whether or not the command succeeded.
			return null;
		}

}
