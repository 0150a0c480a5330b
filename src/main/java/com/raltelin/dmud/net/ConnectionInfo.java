package com.raltelin.dmud.net;

import com.raltelin.dmud.message.MessageTooLargeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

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
    protected boolean bProcessing = false;
    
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

            // Registration happens only after both streams exist and before the thread starts, so
            // output addressed to this id can be routed as soon as input begins.
            handler.registerConnectionInfo(this);
            
            tProcessor = new Thread(handler.getConnectionInfoThreadGroup(), 
                                    this, sock.getInetAddress().getHostAddress());
            tProcessor.start();
            
            lLastUseMillis = System.currentTimeMillis();
        }
        catch (IOException e)
        {
            // If the streams cannot be obtained, the object is neither registered nor started.
            System.err.println("Unable to set up ConnectionInfo: " + e.getMessage());
        }
    }


    public void run()
    {
        bProcessing = true;
        
        while (bProcessing)
        {
            // look for incoming bytes on the input stream
            int bytesAvailable = 0;

            try
            {
                // available() reports only bytes readable without blocking, so the loop never
                // waits on the socket and keeps checking bProcessing.
                bytesAvailable = bis.available();
                resetError();
            }
            catch (IOException e)
            {
                addError();
            }
             
            // With nothing available, a zero-length array is read and still handed to the handler.
            byte[] inputData = new byte[bytesAvailable];
             
            try
            {
                bis.read(inputData, 0, bytesAvailable);
                resetError();
                 
                // queue an InputMessage
                handler.inputMessage(this, inputData);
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
