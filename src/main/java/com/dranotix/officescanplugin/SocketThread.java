/*
 * Runs a UDP listener that answers a query-string datagram carrying username and password with a
 * session ID. run reads the port and select timeout from settings and binds a non-blocking
 * DatagramChannel with bounded retries. It then loops on a Selector until Globals reports
 * shutdown. Each datagram is copied out and handed to getSession, which parses it with
 * parseBytesAsQuery, authenticates through Security, and may register advanced session data with
 * the plugin's HTTP filter. The resulting bytes are sent back to the sender, and the reply is "0"
 * when credentials are missing or authentication throws.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.util.threads.WakeableThread;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketThread extends WakeableThread
{
    protected static Log log = LogFactory.getLog(SocketThread.class);
    
    /**
     * DatagramChannel.receive silently discards whatever does not fit in the buffer, so requests
     * longer than this are truncated.
     */
    private static int BUFFER_SIZE = 1024;
    /**
     * Ten bind attempts with a 5-second snooze between them, so setup gives up after about 45
     * seconds of waiting.
     */
    private static int MAX_TRIES = 10;
    private static int USE_IP_AFTER = 5;
    
    public SocketThread()
    {
        setName("OSPSocketThread");
        setPriority(Thread.NORM_PRIORITY);
        setDaemon(true);
    }
    
    public static void main(String[] args) throws Exception
    {
        SocketThread thread = new SocketThread();
        thread.start();
        thread.join();
    }

    public void run()
    {
        try
        {
            // Defaults used when a setting lookup throws; if the port read succeeds but the
            // timeout read throws, the configured port is kept with the default timeout.
            int port = 4121;
            long timeout = 5000L;
            try
            {
                port = Globals.getIntSetting("officeScanPlugin.port");
                timeout = Globals.getLongSetting("officeScanPlugin.socketTimeoutMS");
            }
            catch (Throwable t)
            {
            }
            
            // Clamped to at least one second because Selector.select(0) would block until traffic
            // arrives and shutdown would go unnoticed, while a negative value would throw.
            if (timeout < 1000L)
            {
                timeout = 1000L;
            }
            log.debug("Starting UDP Session Socket on port: "+port);
                    
            DatagramChannel udpserver = null;
            Selector selector = null;
            String address = "localhost";
            
            int retry = 0;
            while (true)
            {     
                try
                {
                    // stop the thread when the system is shutdown
                    if (Globals.isShutdown())
                    {
                        // Checked on every attempt so a shutdown during the retry back-off ends
                        // the thread before binding again.
                        return;
                    }
                    SocketAddress localport = new InetSocketAddress(address, port);
                    udpserver = DatagramChannel.open();
                    udpserver.socket().bind(localport);                    
                    // A channel must be non-blocking before register is called on a Selector, or
                    // register throws IllegalBlockingModeException.
                    udpserver.configureBlocking(false);
                    // setup the selector
                    selector = Selector.open();
                    udpserver.register(selector, SelectionKey.OP_READ);   
                    
                    break;
                }
                catch (Exception ex)
                {
                    //if binding keeps failing beyond USE_IP_AFTER retries, try using the IP instead of localhost.
                    if (ex instanceof BindException && retry > USE_IP_AFTER)
                    {
                        address = "127.0.0.1";
                    }
                    retry++;
                    if (retry < MAX_TRIES)
                    {
                        log.warn("Unable to setup up the UDP listener for the SocketThread on "+address+":"+port+", attempting retry...", ex);
                        
                        // snooze
                        snooze(5000L);
                        
                        try 
                        {
                            // Both objects from the failed attempt are closed so the next attempt
                            // opens fresh ones instead of a half-set-up channel holding the port.
                            if (selector != null)
                            {
                                selector.close();
                            }
                        }
                        catch (Throwable t)
                        {
                            log.warn("Unable to close the selector", t);
                        }
                        try 
                        {
                            if (udpserver != null)
                            {
                                udpserver.close();
                            }
                        }
                        catch (Throwable t)
                        {
                            log.warn("Unable to close the udp server", t);
                        }
                    }
                    else
                    {
                        // max of retries has been reached, close the channel and throw the exception
                        if (udpserver != null)
                        {
                            udpserver.close();
                        }
                        throw ex;
                    }
                }
            }

            ByteBuffer recieveBuffer = ByteBuffer.allocate(BUFFER_SIZE);
            
            while(!Globals.isShutdown())
            {
                try
                {
                    // Returns after the timeout even without traffic, so the shutdown flag is
                    // polled at least once per timeout period.
                    selector.select(timeout);                    
                    
                    if (Globals.isShutdown())
                    {
                        break;
                    }
                    
                    Set keys = selector.selectedKeys();
                    Iterator iterator = keys.iterator();
                    while (iterator.hasNext())
                    {
                        SelectionKey key = (SelectionKey)iterator.next();
                        // The selector never clears its selected-key set itself, so without this
                        // removal the same key would be handled again on the next pass.
                        iterator.remove();
                        
                        Channel channel = key.channel();

                        // if the channel is readable
                        if (key.isReadable())
                        {
                            if (channel == udpserver)
                            {
                                recieveBuffer.clear();
                                // In non-blocking mode receive returns null when no datagram is
                                // waiting, which the following check handles.
                                SocketAddress clientAddress = udpserver.receive(recieveBuffer);
                                // If a message could be read 
                                if (clientAddress != null)
                                {
                                    // After receive, position equals the bytes read; a 40-byte
                                    // datagram leaves position 40, and exactly 40 bytes are copied
                                    // from the backing array.
                                    int length = recieveBuffer.position();
                                    byte[] data = new byte[length];
                                    System.arraycopy(recieveBuffer.array(), 0, data, 0, length);
                                    byte[] sID;
                                    try
                                    {
                                        sID = getSession(data);
                                    }
                                    catch (Exception ex)
                                    {
                                        // if we had an exception, return an invalid session
                                        log.error("Unable to parse request for session. Returning an invalid session.", ex);
                                        sID = "0".getBytes();
                                    }
                                    ByteBuffer responseBuffer = ByteBuffer.allocate(sID.length);
                                    responseBuffer.put(sID);
                                    // Rewinding makes the whole ID the buffer's remaining content,
                                    // which is what send transmits.
                                    responseBuffer.position(0);
                                    
                                    // send the response back                                    
                                    int bytes = 0;
                                    int attempts = 0;
                                    while(bytes == 0 && !Globals.isShutdown())
                                    {
                                        // A non-blocking send returns 0 when the datagram cannot
                                        // go out yet; it is retried every 100 ms, and after 10
                                        // attempts the reply is dropped.
                                        bytes = udpserver.send(responseBuffer, clientAddress);
                                        attempts++;
                                        if (bytes > 0)
                                        {
                                            log.debug("Responded to session request with "+bytes+" bytes");
                                        }
                                        else
                                        {
                                            Thread.sleep(100L);
                                            // only try 10 times
                                            if (attempts >= 10)
                                            {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } 
                }
                catch (Exception ex)
                {
                    // Errors are logged per pass and the loop continues, so one bad datagram or
                    // failed send does not stop the listener.
                    log.warn("Exception reading from from socket", ex);
                }
            }
            if (udpserver != null)
            {
                udpserver.close();
            }            
            if (selector != null)
            {
                selector.close();
            }
        }
        catch (Exception ex)
        {
            log.error("Error with socket thread", ex);
        }
    }

    /**
     * This method is called when a request comes in on the socket port for a session.
     * The sID is determined and returned immediately.
     * In addition the sessionID and sessionKey are reviewed and stored in memory for
     * advanced integration checks.
     * 
     * @param bytes
     * @return the sID as an array of bytes to be sent back to the client
     */
    public static byte[] getSession(byte[] bytes)
    {
        String username = "";
        String password = "";
        String sID = "0";
        
        try
        {
            Map<String,String> query = parseBytesAsQuery(bytes);
            if (query.containsKey("username") && query.containsKey("password"))
            {
                username = query.get("username");
                password = query.get("password");
                // If authenticate throws, control jumps to the catch below and sID stays "0".
                sID = Security.authenticate(username, password, AccessType.GUI).getSID();
            }
            else
            {
                log.debug("Query did not contain username and/or password");
            }
            // if denied advanced session integration is not set, use the sessionID and
            // sessionKey for integration checks.
            if (Globals.getIntSetting("officeScanPlugin.denyAdvancedSessions") == 0)
            {
                // The length test excludes the "0" fallback, so session info is registered only
                // when authentication produced a longer ID and both extra keys are present.
                if (sID.length() > 1 && query.containsKey("sessionID") && query.containsKey("sessionKey"))
                {
                    // using the session ID and such to connect to a Integration session
                    String sessionID = query.get("sessionID");
                    String sessionKey = query.get("sessionKey");
                    log.debug("Using advanced session integration with sessionID="+sessionID);
                    Plugin.getHttpFilter().setSessionInfo(sID, sessionID, sessionKey);
                }
            }
        }
        catch (Exception ex)
        {
            // sID is assigned before the settings read and filter call, so a failure in those
            // still returns the authenticated ID.
            log.warn("Unable to authenticate for username: " + username, ex);
        }
        return sID.getBytes();
    }
    
    /**
     * The bytes are decoded as ISO-8859-1, one char per byte, then split on & and =, and each name
     * and value is URL-decoded as UTF-8. Example: "username=a%40b&password=x&flag" yields
     * username=a@b and password=x, and "flag" is skipped for lacking '='.
     */
    public static Map<String,String> parseBytesAsQuery(byte[] bytes) throws Exception
    {
        Map<String,String> map = new HashMap<String,String>();
        String text = new String(bytes, "ISO-8859-1");
        String[] pairs = text.split("&");
        for (String nameValuePair : pairs)
        {
          if ((nameValuePair.length() > 0) && nameValuePair.contains("="))
          {
              String[] nameValue = nameValuePair.split("=");

              // "a=" splits into one element and "a=b=c" into three, so both are dropped, while
              // "=b" is kept under an empty name.
              if (nameValue.length == 2)
              {
                  String name = URLDecoder.decode(nameValue[0], "UTF-8");
                  String value = URLDecoder.decode(nameValue[1], "UTF-8");
      
                  // A repeated name keeps the last value seen.
                  map.put(name, value);
              }
          }
        }
        return map;
    }
}
