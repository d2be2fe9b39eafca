/*
 * Runs a small HTTP server on its own thread: run opens a ServerSocket on settings.port and gives
 * each accepted socket to a cached thread pool as a ClientConnection. Each connection reads
 * request headers up to the blank line, picking out the path, the POST flag, Content-Length and
 * Basic credentials. It then reads and splits a form body and hands everything to routeRequest.
 * routeRequest either streams binary content directly or renders an HTML page, fills its
 * placeholders and writes it. settings, previewSurface and frameSource are shared by all
 * connection threads, and shutdown stops the accept loop and waits for the thread to end.
 */
package de.alsanor.SpyWebCamStandard.server;

import de.alsanor.SpyWebCamStandard.CameraPreviewSurface;
import de.alsanor.SpyWebCamStandard.FrameData;
import de.alsanor.SpyWebCamStandard.util.Base64Encoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebServer extends Thread
{
	public class ClientConnection implements Runnable
	{
		Socket socket;
		
		public ClientConnection ( Socket socket )
		{
			this.socket = socket;
		}
		
		public void routeRequest ( String command, 
				OutputStream binaryOut, 
				PrintWriter out,
				boolean authenticated,
				Map<String,String> postData ) throws IOException
		{
			// Handlers are reached only when authentication is off or the header check in run
			// succeeded; otherwise a 401 with a Basic challenge is sent.
			if((! settings.requireAuthentication) || (authenticated == true))
			{			
				// Binary responses write to binaryOut themselves and return before the HTML
				// placeholder step.
				if(command.startsWith("/pic") || command.startsWith("/SpyWebCam.zip"))
				{		
					new PictureServer().serve(settings, frameSource, command, binaryOut);
					return;
					
				} 
				else if(command.startsWith("/res/"))
				{
					new ResourceServer().serve(settings, command.substring(5), binaryOut, 
							previewSurface.getResources());
					return;
					
				} 
				else if(command.startsWith("/cmd?"))
				{ 
					// When ControlHandler returns false the request ends here; true falls through
					// so a page is still rendered below.
					if(! new ControlHandler().handle(settings, 
							command.substring(5), previewSurface, out, postData))
						return;
				}
				
				String responseBody;

				if(command.startsWith("/archive"))
					responseBody = new ArchivePage().serve(binaryOut, out, 
							command, settings, postData);
				else if(command.startsWith("/viewer/"))
					responseBody = new ViewerPage().render(command.substring(8), settings);
				else if(command.startsWith("/motionDetectorInfo"))
					responseBody = new ChangeRatioPage().render(settings, 
							previewSurface.getChangePercentage());
				else if(command.startsWith("/settings")) 
					responseBody = new SettingsHandler().handle(command, settings, previewSurface);
				else if(command.startsWith("/log")) 
					responseBody = new StatusPage().render(settings);
				else 
					responseBody = new SettingsPage().render(settings);
	
				// Every page body gets these placeholders filled: $rnd$ with a new Math.random()
				// value per response, and $footer$ and $buttons$ from settings.
				responseBody = responseBody.replace("$rnd$", "" + Math.random());
				responseBody = responseBody.replace("$footer$", settings.footer);
				responseBody = responseBody.replace("$buttons$", settings.buttons);
				
				out.println(responseBody);
				
			}
			else
			{
				out.println("HTTP/1.1 401 Authorization Required");			
				out.println("Content-Type: text/html");
				out.println("Server: SpyWebCam");
				out.println("WWW-Authenticate: Basic realm=\"Secure Area\"");
				out.println("");
				out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/1999/REC-html401-19991224/loose.dtd\">"
						+ "<HTML>"
						+ "  <HEAD>"
						+ "    <TITLE>Error</TITLE>"
						+ "    <META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=ISO-8859-1\">"
						+ "  </HEAD>"
						+ "  <BODY><H1>401 Unauthorized.</H1></BODY>"
						+ "</HTML>");
				
				out.println("");
	
			}
		}

		@Override
		public void run() {

			try {				
				// Headers and body are both read through this one buffered reader, because after
				// reading headers its buffer may already hold body characters.
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()), 50000);
				OutputStream binaryOut = socket.getOutputStream();
				PrintWriter out = new PrintWriter(binaryOut);				
				String command = null;
				boolean post = false;
				boolean authenticated = false;
				// The non-empty start value makes the loop run at least once; the loop ends at the
				// blank line that closes the HTTP headers.
				String inputLine = ".";
				int contentLength = 0;
				
				while(inputLine.equals("") == false)
				{										
					inputLine = in.readLine();
					
					if(inputLine.startsWith("Authorization:"))
					{
						// For example "Authorization: Basic abc" splits into three parts; s[2] is
						// compared with the Base64 of "userName:password".
						String[] s = inputLine.split(" ");					
						if((s.length > 2) && ("Basic".equals(s[1])))
						{
							// With an empty user name or password no credentials are accepted, so
							// authenticated stays false.
							if((settings.userName.length() > 0) && (settings.password.length() > 0))
							{
								String credentials = settings.userName+":"+settings.password;
								String base64Credentials = Base64Encoder.encode(credentials.getBytes("UTF-8"));
								authenticated = s[2].startsWith(base64Credentials);
							}
						}
					}
					
					else if(inputLine.startsWith("GET") || inputLine.startsWith("POST"))
					{
						// For example "GET /pic HTTP/1.1" sets command to "/pic" and post to
						// false.
						String[] s = inputLine.split(" ");
						if(s.length > 1)
							command = s[1];
						post = "POST".equals(s[0]);
					}
					
					else if(inputLine.startsWith("Content-Length:"))
					{
						String[] s = inputLine.split(" ");
						contentLength= Integer.parseInt(s[1]);
					}					
				}				

				Map<String,String> postData = new HashMap<String,String>();
				String postBody = "";
				// read may return fewer characters than asked, so the loop keeps reading until
				// contentLength is reached or the stream ends; readCount bounds the string.
				if(post && (contentLength > 0)) {
					char[] buffer = new char[contentLength];
					int readCount = 0;
					for (int n; readCount < contentLength && (n = in.read(buffer, readCount, contentLength - readCount)) > 0;)
						readCount += n;
					postBody = new String(buffer, 0, readCount);
				}				
				
				// Only the first line of the body is parsed.
				int newlineIndex = postBody.indexOf('\n');
				if(newlineIndex > 0) postBody = postBody.substring(0, newlineIndex);
				// A body such as "a=1&b=2" yields {a=1, b=2}; pairs such as "c", "d=" or "a=b=c"
				// do not split into exactly two parts and are dropped, and values are not
				// URL-decoded here.
				if(postBody.indexOf('=') > 0)
				{
					String[] pairs = postBody.split("&");
					for(String pair : pairs)
					{
						String[] keyValue = pair.split("="); 
						if(keyValue.length == 2)
							postData.put(keyValue[0], keyValue[1]);
					}
				}
				
				routeRequest(command, binaryOut, out, authenticated, postData);
				
				// The PrintWriter buffers its output, so it is flushed before the streams and the
				// socket are closed.
				out.flush();
				binaryOut.close();
				out.close();
				socket.close();

			} 
			catch (Exception e)
			{
				System.out.println("Error: " + e);
				// the client would wait for the end of the response forever
				try { socket.close(); } catch (IOException e2) { }
			}
		}

		

	}
	
	ServerSocket serverSocket;
	/**
	 * volatile so that the run loop sees the flag that shutdown sets from another thread.
	 */
	volatile boolean stopRequested = false;
	/**
	 * Replaced by the instance passed to the constructor.
	 */
	ServerSettings settings = new ServerSettings();
	/**
	 * Gives each concurrent connection a thread and reuses idle ones.
	 */
	ExecutorService pool = Executors.newCachedThreadPool();		
	CameraPreviewSurface previewSurface;
	FrameData frameSource;	
	
	public WebServer(CameraPreviewSurface previewSurface, ServerSettings settings, FrameData frameSource) {
		super();
		this.previewSurface = previewSurface;
		this.settings = settings;
		this.frameSource = frameSource;
		setName("WebserverThread");
	}	
	
	public void shutdown()
	{
		stopRequested = true;
		
		// interrupt alone does not wake a blocked accept(); closing the socket makes accept throw
		// so the loop can read the flag and exit.
		interrupt();
		
		try {
			serverSocket.close();
		} catch (IOException e) { e.printStackTrace(); }
		
		try {
			join();
		} catch (InterruptedException e) { e.printStackTrace(); }
		
		// Cleared after join so the object ends with the flag false.
		stopRequested = false;
	}
	
	@Override
	public void run() {
		
		stopRequested = false;
		
        try {
        	
        	// If the port cannot be bound, the error is logged and the thread ends without serving
        	// any requests.
        	serverSocket = new ServerSocket(settings.port);
        	        	
		} catch (Exception e) {
            System.out.println("Error: " + e);
            return;
        }

        
        while(stopRequested == false)
        {
	        try {
	        	Socket socket = serverSocket.accept();
	        	ClientConnection clientConnection = new ClientConnection(socket);
	        	pool.execute(clientConnection);
			} catch (Exception e) { 
				System.out.println("Error: " + e);
			}		
        }
        
        try {
			serverSocket.close();
		} catch (IOException e) { e.printStackTrace(); }
       
	}

}
