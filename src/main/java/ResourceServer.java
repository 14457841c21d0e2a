/*
 * Serves a small set of configuration-style files over a minimal HTTP/1.0 GET protocol. main reads
 * the root directory and port from a config file and passes them to runServer, which starts one
 * Handler thread per accepted connection. Each Handler reads a single request line and checks the
 * method, the file suffix and that the path stays inside the root. It replies with the file as
 * text/plain or with an error built from a ResException, then closes the socket.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.StringTokenizer;

class ResourceServer {

  static int DEFAULT_PORT= 8008;
  static String DOCUMENT_ROOT=".";
	
  public void runServer (int port, String root)
  {
    ServerSocket s;
    try {
      // The second argument is the backlog of pending connections. The loop accepts without
      // ending, so this method only returns if the socket cannot be opened or accept fails.
      s = new ServerSocket(port, 5);
      while (true) {
	Socket  sock= s.accept();
	Handler handler= new Handler(this,sock,root);
	handler.start();
      }					

    } catch (IOException e) {
	System.out.println(e.toString());
    }

  }


  /**
   * Tests only the suffix of the requested path, so "/x.values" passes but "/x.values/" and
   * "/x.txt" do not.
   */
  static boolean allowedfile(String filename)
  {
	  // Only the authority, attribute, action and value files
	  // may be served.
	  if ((filename.endsWith(".htauthority")) ||
	      (filename.endsWith(".attributes")) ||
	      (filename.endsWith(".attrcertissuers")) || 
	      (filename.endsWith(".actions")) || 
	      (filename.endsWith(".values")) || 
	      (filename.endsWith(".resattributes"))) {
	    return true;
	  }
	  return false;
  }

  /**
   * Both paths are made absolute and normalized before comparing, so ".." segments are resolved
   * first: with root "." the request "/../a.values" normalizes outside the working directory and
   * is refused. Path.startsWith compares whole name elements, so "/srv/data2" does not count as
   * inside "/srv/data".
   */
  private static boolean withinRoot(String root, String fullfile)
  {
	  try {
	    Path base = new File(root).toPath().toAbsolutePath().normalize();
	    Path target = new File(fullfile).toPath().toAbsolutePath().normalize();
	    return target.startsWith(base);
	  } catch (InvalidPathException e) {
	    return false;
	  }
  }

  /**
   * Handles exactly one request per connection and owns the socket, closing it on every path.
   */
  static class Handler extends Thread {
    private ResourceServer resourceServer;
    Socket sock;
    String root;

    public Handler(ResourceServer resourceServer,Socket s,String r)
    {
      this.resourceServer=resourceServer;
      sock= s;
      root= r;
    }
    public void run()
    {
      try {
        DataInputStream din = new DataInputStream(sock.getInputStream());
	// Only the request line is read; any headers the client sends are ignored.
	String input=din.readLine();
	System.out.println("Input: "+input);
	if (input == null) return; // the client sent nothing; finally closes the socket

	// Splitting on spaces turns "GET /a.values HTTP/1.0" into the tokens "GET", "/a.values" and
	// "HTTP/1.0"; the third is never read.
	StringTokenizer st = new StringTokenizer(input," ");
	String request="";
	String file="";

	String content=""; //The content is sent to the user


	String outputHeader=""; //The outputHeader and status line are used to describe
	String outputStatusLine="HTTP/1.0 "; //the content that is sent to the user.

	try {
	  if(st.hasMoreTokens())
          {
	    request=st.nextToken();
	    if(!request.equals("GET"))
	    {
		throw (new ResException(resourceServer,"400 Not GET method\r\n"));
	    }
	    // A request of just "GET" leaves file empty, which the next check answers with a 404.
	    file=st.hasMoreTokens() ? st.nextToken() : "";
	  }
	  String fullfile=root+file;// place file in our http dir
	  // An empty request line also lands here, because request and file both stay "".
	  if (file.equals("/") || file.equals(""))
	  {
	    outputHeader="404 File Not Found\r\n"; 
	    outputHeader=outputHeader+"Content-Type: text/html\r\n\r\n";
	    content=outputHeader+"<HTML><H1>File Not Found</H1>The requested URL / was not found on this server.</HTML>\n";
	    throw (new ResException(resourceServer,content));
	  }
	  if(fullfile.endsWith("/"))
	  {
		  fullfile=fullfile.substring(0,fullfile.length()-1);
	  }

	  // Only allow some files to be accessed.
	  if (!allowedfile(file) || !withinRoot(root, fullfile)) {
	    outputHeader="403 Forbidden\r\n"; 
	    outputHeader=outputHeader+"Content-Type: text/html\r\n\r\n";
	    content=outputHeader+"<HTML><H1>Forbidden</H1>You don't have permission to access "+file+" on this server.</HTML>\n";
	    throw (new ResException(resourceServer,content));
	  }
	  
	  File dataFile= new File(fullfile); 
	  if (!dataFile.exists())
	  {
	    outputHeader="404 File Not Found\r\n"; 
	    outputHeader=outputHeader+"Content-Type: text/html\r\n\r\n";
	    content=outputHeader+"<HTML>\n<H1>File Not Found</H1> The requested URL ";
	    content=content+file+" was not found on this server.</HTML>\n";
	    throw (new ResException(resourceServer,content));
	  }
	
	  // The buffer is sized from the file length cast to int.
	  int length= (int)dataFile.length();
	  byte fileData[]=new byte[length];

	  FileInputStream in= new FileInputStream(dataFile);

	  in.read(fileData,0,length);

	  outputStatusLine=outputStatusLine+"200 Success\r\n";
	  outputHeader=outputStatusLine; // we are assuming success for the moment.
	  outputHeader=outputHeader+"Content-Type: text/plain\r\n\r\n";
          // ISO-8859-1 maps each byte to one char, and writeBytes later writes each char's low
          // byte, so the file bytes reach the client unchanged.
          content=outputHeader + new String(fileData, "ISO-8859-1");
	  in.close();
	}
	catch (ResException re)
	{
	  // Every ResException message starts with its own status code, so prefixing "HTTP/1.0 "
	  // yields a line such as "HTTP/1.0 403 Forbidden".
	  content=outputStatusLine+re.getMessage();
	  System.out.println(content); 
	}

	DataOutputStream out= new DataOutputStream(sock.getOutputStream());
	out.writeBytes(content);
 	sock.close();
      } catch (IOException e) {
        System.out.println(e.toString());
      } finally {
        // Closing a socket that is already closed has no effect, so this is harmless after the
        // close above.
        try { sock.close(); } catch (IOException e) { System.out.println(e.toString()); }
      }
    }         
  }

  /**
   * Its message carries everything after "HTTP/1.0 " in the reply: the status text, then any
   * headers and body.
   */
  static class ResException extends Exception
  {
    private ResourceServer resourceServer;

    public ResException(ResourceServer resourceServer)
    {
      this.resourceServer= resourceServer;
    }

    public ResException(ResourceServer resourceServer, String s)
      {
      super(s);
      this.resourceServer= resourceServer;
    }

  }

	
  public static void main(String []args)
  {
    ResourceServer myRS;
    int port=0;
    String docroot="";
    String configfile=null;

    // Exactly one argument, the config file path, is accepted; any other count exits.
    switch (args.length) {
       case 1:
                configfile=args[0];
	      break;
       default:
                System.out.println("need a config file");
	      System.exit(1);
    }


    File file=new File(configfile);
    if (!file.exists()) {
        System.out.println("Unable to find "+configfile);
        System.exit(1);
    }

   // Read in Constants from the Config file

    try {
	FileInputStream in= new FileInputStream(file);
        BufferedReader br= new BufferedReader(new InputStreamReader(in));

	String line=null;
	String token;
        StringTokenizer st = null;
	while( (line=br.readLine())!=null)
	{
	  // Lines starting with # are skipped. Otherwise each keyword must be followed by its value on
	  // the same line. A keyword at the end of a line, or a port that is not a number, throws, and
	  // the catch below exits.
	  if (!line.startsWith("#")){
	  st=new StringTokenizer(line);
	  while(st.hasMoreElements())
	  {
	     token=st.nextToken();
	     token.trim();
             if (token.compareTo("ResourceRoot") == 0) {
               docroot=st.nextToken();
	       System.out.println("ResourceRoot :"+docroot);
             } else if (token.compareTo("ResourceServerPort") == 0) {
               port=(Integer.parseInt(st.nextToken()));
	       System.out.println("ResourceServerPort: "+port);
	     }
	  }
	  }
	}
	br.close();
       
           

    } catch (Exception e) {
           System.out.println("Unable to read parameters");
           System.exit(1);
    }


    // Port 0 is the starting value, so it means the key was never set.
    if (port == 0) {
    	System.out.println("Missing ResourceServerPort");
    	System.exit(1);
    }
    if (docroot.compareTo("") == 0) {
    	System.out.println("Missing ResourceRoot");
    	System.exit(1);
    }
    myRS=new ResourceServer();
    myRS.runServer(port, docroot);
  }
 
}
