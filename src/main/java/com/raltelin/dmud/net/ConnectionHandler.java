/*
 * Sits between the sockets and the queues, keeping a map from connection id to ConnectionInfo. Its
 * own thread, started in the constructor, polls the output queue every 100 ms, takes at most one
 * Message per pass and writes its bytes to the connection with the matching id. Input goes the
 * other way: each ConnectionInfo hands raw bytes to inputMessage, which passes them with the
 * connection id to the input queue. The map is guarded by locking on it, and the output queue by
 * locking qOutput. stopHandler only clears a flag, so the loop ends after its current pass.
 */
package com.raltelin.dmud.net;

import com.raltelin.dmud.message.Message;
import com.raltelin.dmud.message.MessageTooLargeException;
import com.raltelin.dmud.util.InputQueue;
import com.raltelin.dmud.util.Queue;

import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class ConnectionHandler implements Runnable
{
    public static final String CONNECTION_INFO_THREAD_GROUP = "Connection Info Group";
    public static final String CONNECTION_HANDLER_THREAD_NAME = "Connection Handler Thread";
    
    /**
     * Because each pass sends at most one message and then sleeps this long, output is capped at
     * about 1000 / 100 = 10 messages a second, less the time writes take.
     */
    protected static final int SLEEP_MILLIS = 100;
    
    // maps id to ConnectionInfo objects
    protected HashMap hmConnectionInfo;

    protected InputQueue qInput;
    protected Queue qOutput;

    // thread that handles the queue
    protected Thread tHandler;
    
    /**
     * It is volatile so the handler thread sees a write from stopHandler made on another thread.
     */
    protected volatile boolean bHandling;
    
    protected ThreadGroup tgConnectionInfo;

    
    public ConnectionHandler(InputQueue qInput, Queue qOutput)
    {
        this.qInput = qInput;
        this.qOutput = qOutput;

        hmConnectionInfo = new HashMap();
        // Each ConnectionInfo puts its reading thread in this group, fetched through
        // getConnectionInfoThreadGroup.
        tgConnectionInfo = new ThreadGroup(ConnectionHandler.CONNECTION_INFO_THREAD_GROUP);
        
        // The thread starts inside the constructor. bHandling is set before it starts, so a
        // stopHandler that comes before run begins is not overwritten.
        bHandling = true;
        tHandler = new Thread(this, ConnectionHandler.CONNECTION_HANDLER_THREAD_NAME);
        tHandler.start();
    }

    public void registerConnectionInfo(ConnectionInfo info)
    {
        synchronized(hmConnectionInfo)
        {
            // A second registration with the same id replaces the earlier entry.
            hmConnectionInfo.put(info.getConnectionId(), info);
        }
    }

    // shuts down the ConnectionInfo
    public void unregisterConnectionInfo(ConnectionInfo info)
    {
        synchronized(hmConnectionInfo)
        {
            hmConnectionInfo.remove(info.getConnectionId());
        }

        // Buffered output is pushed before the read loop is told to stop, and a flush failure is
        // ignored so that terminate still runs.
        try
        {
            info.bos.flush();
        }
        catch (IOException ioe)
        {
        }
        
        // terminate only clears a flag; the ConnectionInfo's own thread closes its streams and
        // socket when its loop next checks it.
        info.terminate();
    }

    public boolean isHandling()
    {
        // This turns false as soon as stopHandler is called, even while the thread is still
        // finishing its current pass.
        return bHandling && tHandler != null;
    }

    // stops the read/write loop
    public void stopHandler()
    {
        bHandling = false;
    }
    
    public void run()
    {
    	Message msgOutgoing = null;
        
    	while (bHandling)
    	{
            // write output messages to the outgoing streams
    		synchronized (qOutput)
    		{
        		// The size check and dequeue happen under one lock, so any other code locking
        		// qOutput cannot empty it in between; if it is empty anyway, run returns and the
        		// handler thread ends.
        		if (qOutput.getSize() > 0)
        		{
        			try
        			{
        				msgOutgoing = (Message)qOutput.dequeue();
        			}
        			catch (NoSuchElementException nsee)
        			{
        				System.err.println("ASSERT FAILED: Queue empty when it shouldn't be!");
        				return;
        			}
        		}
    		}
    		
    		// The socket write happens outside the qOutput lock, so a slow client does not hold up
    		// other code that locks the queue.
    		if (msgOutgoing != null)
    		{
    			// A message for a connection that is no longer registered is dropped.
    			ConnectionInfo ci;
    			synchronized(hmConnectionInfo)
    			{
    				ci = (ConnectionInfo)hmConnectionInfo.get(msgOutgoing.getConnectionId());
    			}
    			if (ci != null)
    			{
    				ci.writeMessage(msgOutgoing.getBytes());
    			}
    		}
    		
    		// Without this reset, a pass that finds the queue empty would write the previous
    		// message again.
    		msgOutgoing = null;
    		
            // don't let this tight-loop hog the CPU
    		try
    		{
    			Thread.sleep(ConnectionHandler.SLEEP_MILLIS);
    		}
			catch (InterruptedException ie)
			{
			}
    	}    			
    }    
    
    public void inputMessage(ConnectionInfo ci, byte[] message) 
                                throws MessageTooLargeException
    {
        // A MessageTooLargeException from the queue passes back to the caller, the ConnectionInfo,
        // which counts it as an error.
        qInput.incomingMessage(ci.getConnectionId(), message);
    }
    
    public ThreadGroup getConnectionInfoThreadGroup()
    {
        return tgConnectionInfo;
    }
}
