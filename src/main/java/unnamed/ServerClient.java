/*
 * Wraps a MIDlet's HTTP exchange with a server whose address and identity come from application
 * properties. init must run first, since every other method reads the stored MIDlet. A caller
 * opens a connection, writes the body after the fixed header that openPostStream emits, then calls
 * readResponse to check the status and skip the reply header, and finally closeAll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class ServerClient {

		private static MIDlet midlet;
		private static String languageCode = "";
		
		public static void init(MIDlet m, String language)
		{
			midlet = m;
			languageCode = language;
		}
		
		public static HttpConnection openConnection() {
			String entryPoint = midlet.getAppProperty("UNITYENTRYPOINT").trim();
			
			HttpConnection connection = null;
			try
			{
				connection = (HttpConnection)javax.microedition.io.Connector.open(entryPoint);
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}
			return connection;
		}

		public static DataOutputStream openPostStream(HttpConnection con, int recordType) {
			DataOutputStream outDataStream = null;
			try
	        {
	        	// Set the request method and headers
	        	
	            con.setRequestMethod(HttpConnection.POST);

	            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
	            if (contentType == null) contentType = "*/*";
	            else
	            {
	            	contentType = contentType.trim();
	                if ("NONE".equals(contentType))
	                    contentType = null;
	            }
	            if (contentType != null)
	                con.setRequestProperty("content-type", contentType);

	            // Set the request headers
	            con.setRequestProperty("accept", "*/*");
	            outDataStream = new DataOutputStream(con.openOutputStream());
	            // The property named here is not the id itself but the name of a second property
	            // holding the user id.
	            String userTag = midlet.getAppProperty("UNITYUSERTAG");
	            if (userTag == null)
	                userTag = "UNITYUSERID";
	            else userTag = userTag.trim();
	            
	            // The request header is, in order: this int, user id, device id, game id,
	            // language, then the ints 0 and 1; the server reads it in that order.
	            outDataStream.writeInt(100001);
	            String uid = midlet.getAppProperty(userTag).trim();
	            outDataStream.writeUTF(uid);
	            
	            final String unityDeviceId = midlet.getAppProperty("UNITYDEVICEID");
	            int deviceId = Integer.parseInt(unityDeviceId.trim());
	            
	            outDataStream.writeInt(deviceId);
	            
	            outDataStream.writeInt(getGameId());
	            outDataStream.writeUTF(languageCode);
	            
	            outDataStream.writeInt(0);
	            outDataStream.writeInt(1);
	            
	            return outDataStream;
	        }
	        catch (Throwable t)
	        {
	        	throw rethrow(t);
	        }
		}
		
		public static DataInputStream readResponse(HttpConnection con)
		{   
	        int responseCode = 0;
	        DataInputStream inDataStream = null;
	        
	        try
	        {
	            // An IOException here leaves the code at 0, so the method returns null just as for
	            // a non-OK status.
	            try { responseCode = con.getResponseCode(); }
	            catch(IOException e) { }

	            if (responseCode == HttpConnection.HTTP_OK)
	            {
	                inDataStream = con.openDataInputStream();
	                
	                // Skip the response header
	                inDataStream.readLong();
	                inDataStream.readInt();
	                inDataStream.readUTF();


	                inDataStream.readInt();
	                return inDataStream;
	            }
	            else return null;
	        }
	        catch (Throwable t)
	        {
	            // A reply too short for its header: the stream opened here is closed first.
	            closeAll(inDataStream, null, null);
	            throw rethrow(t);
	        }
		}
		
		private static int getGameId()
		{
			try {
				// Yields -1 when the property is absent or not an integer; " 7 " trims to 7.
				String unityGameId = midlet.getAppProperty("UNITYGAMEID");
				if (unityGameId == null)
		            return -1;

		        return Integer.parseInt(unityGameId.trim());	
			}
				catch(Exception ex) {
					return -1;
				}
		}
		
		/**
		 * Output closes before input, then the connection; each failure is swallowed so the later
		 * closes still run.
		 */
		public static void closeAll(DataInputStream dis, DataOutputStream dos, HttpConnection conn) {
			try {
				if (dos != null)
					dos.close();
			} catch (IOException e1) {
			}
			try {
				if (dis != null) 
					dis.close();
			} catch (IOException e2) {
			}
			try {
				if (conn != null)
		    	conn.close();
			} catch (IOException e) {
			}
	    }

		// Rethrows any throwable, including checked ones, without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast to T is erased, so the original throwable propagates unchanged; the
			// RuntimeException return type lets callers write throw rethrow(t).
			throw (T) thrown;
		}
}
