/*
 * Accepts TCP connections on its own thread, which the constructor starts. The thread binds a
 * ServerSocket with a backlog of 25, then loops: it accepts a socket and wraps it in a
 * ConnectionInfo that registers itself with the handler. A running counter supplies each
 * connection number. stop clears the flag and the thread reference under the same lock that run
 * uses when it sets the flag after binding.
 */
package com.raltelin.dmud.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Listener implements Runnable
{
    public static final String THREAD_NAME = "Listener";
    protected static final int SLEEP_MILLIS = 250;

    protected ServerSocket server;
    protected int iPort;
    /**
     * This is the number of pending connections the ServerSocket may queue before they are
     * accepted.
     */
    protected int BACKLOG = 25;

    protected ConnectionHandler handler;    

    protected volatile boolean bListening;
    
    /**
     * Null means not started or stopped; stop sets it to null, so a later start creates a new
     * thread.
     */
    Thread tListener;

    
    public Listener(ConnectionHandler handler, int port)
    {
        this.handler = handler;
        iPort = port;

        // bListening handled internally here
        this.start();
    }

    
    // get listening flag
    public boolean isListening()
    {
        return bListening && tListener != null;
    }


    public void start()
    {
        // Calling start while a thread already exists does nothing.
        if (tListener == null)
        {
            tListener = new Thread(this, Listener.THREAD_NAME);
            tListener.start();
        }
    }


    public synchronized void stop()
    {
        if (tListener != null)
        {
            bListening = false;
        }
        tListener = null;
    }


    public void run()
    {
        try
        {
            // If binding fails, for example because the port is in use, the thread ends here and
            // bListening stays false, so isListening reports false.
            server = new ServerSocket(iPort, BACKLOG);
        }
        catch (IOException e)
        {
            System.err.println("Unable to start server socket: " + e.getMessage());
            return;
        }

        // stays false if stop came before the bind
        synchronized (this)
        {
            bListening = tListener != null;
        }
         
        // forward declare now
        Socket sock = null;
         
        int iConnectionCount = 0;
         
        while (bListening)
        {
            try
            {
                // accept blocks until a client connects, so the bListening flag is checked again
                // only after the next connection arrives or accept fails.
                sock = server.accept();
                 
                // this will register the ConnectionInfo with the ConnectionHandler
                new ConnectionInfo(handler, sock, iConnectionCount);
                sock = null;
            }
            catch (IOException ioe)
            {
                System.err.println("Couldn't establish connection info on socket connection from " 
                                   + (sock != null ? sock.getInetAddress().toString() : "unknown address")
                                   + ": " + ioe.getMessage());
                sock = null;
            }
             
            // The counter also advances after a failed accept, so numbers are never reused: if the
            // first connection gets "0" and the second accept fails, the next connection gets "2".
            iConnectionCount++;
             
            // don't chew up too much CPU
            try
            {
                // The pause caps accepts at about 1000 / 250 = 4 per second.
                Thread.sleep(SLEEP_MILLIS);
            }
            catch (InterruptedException ie)
            {
            }
        }
         
        // clean up
        try
        {
            // The server socket is closed only once the loop has seen bListening false.
            server.close();
        }
        catch (IOException e)
        {
            System.err.println("Problem closing the server socket: " + e.getMessage());
        }
        finally
        {
            server = null;
        }
    }
}
