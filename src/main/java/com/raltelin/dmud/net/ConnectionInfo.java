package com.raltelin.dmud.net;

import com.raltelin.dmud.message.MessageTooLargeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Wraps one accepted socket. Its own thread polls for input and forwards it to the handler, while
 * output arrives from the handler's thread through writeMessage.
 */
public class ConnectionInfo implements Runnable
{
    protected static final int SLEEP_MILLIS = 100;
    
    /**
     * The connection shuts down when more than MAX_ERROR errors occur in a row (the sixth one),
     * and any success resets the count.
     */
    public static final int MAX_ERROR = 5;

    protected ConnectionHandler handler;
    
    // our socket object
    protected Socket sock;

    // streams for reading and writing
    protected BufferedInputStream bis;
    protected BufferedOutputStream bos;
    
    protected String sConnectionId;

    protected int iErrorCount;
    
    protected long lLastUseMillis;
    
    // are we still reading/writing?
    protected volatile boolean bProcessing = false;
    
    protected Thread tProcessor;


    // get some useful information
    public ConnectionInfo(ConnectionHandler handler, Socket sock, int connectionNumber)
    {
        this.handler = handler;
        this.sock = sock;
        
        // The id is the listener's accept counter as text. It keys the handler's map and every
        // queued message.
        sConnectionId = String.valueOf(connectionNumber);
        
        try
        {
            bis = new BufferedInputStream(sock.getInputStream());
            bos = new BufferedOutputStream(sock.getOutputStream());
            // A read with nothing available gives up after a millisecond, so the loop keeps
            // checking bProcessing.
            sock.setSoTimeout(1);

            // Registration happens only after both streams exist and before the thread starts, so
            // output addressed to this id can be routed as soon as input begins.
            handler.registerConnectionInfo(this);
            
            // Set before the thread starts, so a terminate that comes before run is kept.
            bProcessing = true;
            tProcessor = new Thread(handler.getConnectionInfoThreadGroup(), 
                                    this, sock.getInetAddress().getHostAddress());
            tProcessor.start();
            
            lLastUseMillis = System.currentTimeMillis();
        }
        catch (IOException e)
        {
            // If the streams cannot be obtained, the object is neither registered nor started,
            // and the socket is closed here.
            System.err.println("Unable to set up ConnectionInfo: " + e.getMessage());
            try
            {
                sock.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }


    public void run()
    {
        while (bProcessing)
        {
            // look for incoming bytes on the input stream
            int bytesAvailable = 0;

            try
            {
                // available() reports only bytes readable without blocking.
                bytesAvailable = bis.available();
                resetError();
            }
            catch (IOException e)
            {
                addError();
            }
             
            // With nothing available, one byte is asked for, so the end of the stream is seen when
            // the client closes the connection, and a broken socket fails here too.
            byte[] inputData = new byte[Math.max(bytesAvailable, 1)];
             
            try
            {
                if (bis.read(inputData, 0, inputData.length) < 0)
                {
                    // The client closed its side. The connection ends once no reply can still be
                    // on its way through the queues.
                    if (handler.qInput.getSize() == 0 && handler.qOutput.getSize() == 0)
                    {
                        shutdown();
                    }
                }
                else
                {
                    resetError();
                 
                    // queue an InputMessage
                    handler.inputMessage(this, inputData);
                }
            }
            catch (SocketTimeoutException ste)
            {
                // nothing arrived
            }
            catch (IOException ioe)
            {
                addError();
            }
            catch (MessageTooLargeException msgException)
            {
                System.err.println(msgException.getMessage());
                // Oversized input counts toward the error limit just like an I/O failure.
                addError();
            }
             
            try
            {
                Thread.sleep(SLEEP_MILLIS);
            }
            catch (InterruptedException ie)
            {
            }
        }

        // clean up
        if (bis != null)
        {
            // Streams and socket are closed only here, by this thread, once the loop ends. Closing
            // the output stream also flushes anything still buffered.
            try
            {
                bis.close();
            }
            catch (IOException e)
            {
                // just eat it since we're done with it anyway
            }
            finally
            {
                bis = null;
            }
        }

        if (bos != null)
        {
            try
            {
                bos.close();
            }
            catch (IOException e)
            {
                // just eat it since we're done with it anyway
            }
            finally
            {
                bos = null;
            }
        }

        if (sock != null)
        {
            try
            {
                sock.close();
            }
            catch (IOException e)
            {
                // just eat it since it will disappear anyhow.
            }
            finally
            {
                sock = null;
            }
        }

        // With the handler cleared, a later shutdown takes the else branch and only terminates.
        handler = null;
    }


    // put a message in the output stream
    public boolean writeMessage(byte[] outputData)
    {
        // Each message is flushed so it goes out immediately. False means an I/O error, which
        // counts toward the error limit.
        boolean bRval = false;
         
        try
        {
            bos.write(outputData, 0, outputData.length);
            bos.flush();
            resetError();
             
            bRval = true;
        }
        catch (IOException ioe)
        {
            addError();
        }
         
        return bRval;
    }
    
    public boolean isProcessing()
    {
    	return bProcessing;
    }


    public String getConnectionId()
    {
        return sConnectionId;
    }


    public long getLastUsedTime()
    {
        return lLastUseMillis;
    }


    public synchronized void setLastUsedTime()
    {
        lLastUseMillis = System.currentTimeMillis();
    }


    public BufferedInputStream getInputStream()
    {
        return bis;
    }


    public BufferedOutputStream getOutputStream()
    {
        return bos;
    }


    // stop processing input and output messages
    public synchronized void terminate()
    {
        // Only clears the flag; the run loop notices within one SLEEP_MILLIS pass and then
        // releases the resources.
        bProcessing = false;
    }


    // terminate and remove from the map
    public void shutdown()
    {
        // Going through the handler removes the map entry, flushes and terminates. terminate alone
        // is the fallback once the handler is cleared.
        if (handler != null)
        {
            handler.unregisterConnectionInfo(this);
        }
        else
        {
            System.err.println("ConnectionInfo was missing a valid handler, so terminating without unregistering.");
            terminate();
        }
    }


    // error counting
    public int getErrors()
    {
        return iErrorCount;
    }


    // keep track of errors, and make sure they haven't exceeded limits.
    public void addError()
    {
        // Errors arrive from both the reader thread and the handler thread. Each error past the
        // limit calls shutdown again.
        iErrorCount++;

        if (iErrorCount > MAX_ERROR)
        {
            System.err.println("Shutting down connection " + sConnectionId + " because of too many errors.");
            shutdown();
        }
    }


    public void resetError()
    {
        iErrorCount = 0;
    }


    protected void finalize() throws Throwable
    {
        // This only runs once the object is unreachable, which means it is no longer in the
        // handler's map.
        shutdown();
    }
}
