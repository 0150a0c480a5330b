/*
 * Builds the server and wires its parts together around one input queue and one output queue. It
 * creates a fixed set of processor threads that are all given both queues, a connection handler
 * that shares the same queues, and a listener that accepts sockets for that handler. The setters
 * only change fields that startServer reads, so they take effect only if called before it.
 * stopServer stops the listener, then the handler, then each processor thread, and needs
 * startServer to have run first so that paProcessor is set.
 */
package com.raltelin.dmud;

import com.raltelin.dmud.net.ConnectionHandler;
import com.raltelin.dmud.net.Listener;
import com.raltelin.dmud.util.InputQueue;
import com.raltelin.dmud.util.ProcessorThread;
import com.raltelin.dmud.util.Queue;

public class Server 
{
    // default port values and processor thread count
    public static final int SERVER_PORT = 8887;
    public static final int PROCESSOR_THREAD_COUNT = 8;
    public static final String PROCESSOR_THREAD_GROUP = "Processor Threads";
    
    
    protected int iPort = Server.SERVER_PORT;
    protected int iProcessorThreadsMax = Server.PROCESSOR_THREAD_COUNT;
	protected String sProcessorThreadGroup = Server.PROCESSOR_THREAD_GROUP;
    
	protected InputQueue qInput;
	protected Queue qOutput;
	
    protected ConnectionHandler connectionHandler;
	protected Listener listener;

    protected ThreadGroup tgProcessor;
    protected ProcessorThread[] paProcessor;
    
    
    public void setPort(int port)
    {
        iPort = port;
    }
    
    public void setThreadCount(int count)
    {
        iProcessorThreadsMax = count;
    }
    
    public void setThreadGroupName(String sName)
    {
    	sProcessorThreadGroup = sName;
    }
    
    public Listener getListener()
    {
    	return listener;
    }

    public void startServer()
    {
        qInput = new InputQueue();
        qOutput = new Queue();
        
        tgProcessor = new ThreadGroup(sProcessorThreadGroup);
        // The array length is fixed from iProcessorThreadsMax here; a count of 0 gives no
        // processor threads, and a negative count makes the array creation throw
        // NegativeArraySizeException.
        paProcessor = new ProcessorThread[iProcessorThreadsMax];
        for (int i = 0; i < iProcessorThreadsMax; i++)
        {
            paProcessor[i] = new ProcessorThread(tgProcessor, qInput, qOutput);
        }
    
        // The handler starts its own thread inside its constructor, so it is already polling
        // qOutput before the listener exists.
        connectionHandler = new ConnectionHandler(qInput, qOutput);
        // The Listener constructor starts its accept thread at once, which binds iPort.
        listener = new Listener(connectionHandler, iPort);
    }


    public void stopServer()
    {
        if (listener != null)
        {
            listener.stop();
        }

        if (connectionHandler != null && connectionHandler.isHandling())
        {
            connectionHandler.stopHandler();
        }
        
        for (int i = 0; i < paProcessor.length; i++)
        {
            paProcessor[i].shutdown();
        }
    }

    public static void main(String[] args)
    {
        Server server = new Server();
        // Runs with the defaults, port 8887 and 8 processor threads; the handler and listener
        // threads are not daemons, so the process keeps running after main returns.
        server.startServer();
    }
}
