/*
 * Checks how a ConnectionInfo joins and leaves a ConnectionHandler, using real loopback socket
 * pairs. Constructing a ConnectionInfo puts it into the handler's hmConnectionInfo under its
 * numeric id as a string. A client close, failing reads, or calls to addError past MAX_ERROR each
 * remove it again. Messages on the handler's output Queue reach a socket only when their id is
 * registered. Each test stops the handler and closes the client side in finally.
 */
package com.raltelin.dmud.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltelin.dmud.message.Message;
import com.raltelin.dmud.util.InputQueue;
import com.raltelin.dmud.util.Queue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ConnectionInfoTest
{
    // a loopback connection: the client's socket first, then the accepted one
    protected static Socket[] connect() throws Exception
    {
        // With a backlog of 1, the client can connect before accept is called, because the pending
        // connection waits in the backlog. The listening socket is closed after one accept, and
        // the accepted socket stays open.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket peer = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
        Socket sock = ss.accept();
        ss.close();
        return new Socket[] { peer, sock };
    }

    /**
     * Removal happens on another thread, so the map is polled every 10 ms for up to five seconds;
     * the result says whether the id is gone.
     */
    protected static boolean waitForRemoval(ConnectionHandler handler, String sId) throws InterruptedException
    {
        long lDeadline = System.currentTimeMillis() + 5000;
        while (handler.hmConnectionInfo.containsKey(sId) && System.currentTimeMillis() < lDeadline)
        {
            Thread.sleep(10);
        }
        return !handler.hmConnectionInfo.containsKey(sId);
    }

    @Test
    public void closedOrBrokenSocketsUnregister() throws Exception
    {
        Socket[] saClosing = connect();
        Socket[] saBroken = connect();
        ConnectionHandler handler = new ConnectionHandler(new InputQueue(), new Queue());
        try
        {
            // The new objects are not kept here; their entries in the handler's map are what the
            // test observes.
            new ConnectionInfo(handler, saClosing[1], 1);
            new ConnectionInfo(handler, saBroken[1], 2);

            // the client ends the connection normally
            saClosing[0].close();
            // Id 1 is registered under the key "1".
            assertTrue(waitForRemoval(handler, "1"));

            // every read fails, so the error limit is reached
            saBroken[1].close();
            assertTrue(waitForRemoval(handler, "2"));
        }
        finally
        {
            handler.stopHandler();
            saBroken[0].close();
        }
    }

    @Test
    public void outputForAnUnregisteredIdIsDropped() throws Exception
    {
        Socket[] saPair = connect();
        Socket peer = saPair[0];
        Socket sock = saPair[1];
        Queue qOutput = new Queue();
        ConnectionHandler handler = new ConnectionHandler(new InputQueue(), qOutput);
        try
        {
            new ConnectionInfo(handler, sock, 3);
            // No connection has id "9", so that message is dropped. If it were written, the first
            // four bytes the peer reads would be "gone" instead of "kept".
            qOutput.enqueue(new Message("9", "gone"));
            qOutput.enqueue(new Message("3", "kept"));

            byte[] baData = new byte[4];
            peer.setSoTimeout(5000);
            // Reads exactly four bytes, waiting at most five seconds.
            new DataInputStream(peer.getInputStream()).readFully(baData);
            assertEquals("kept", new String(baData));
        }
        finally
        {
            handler.stopHandler();
            peer.close();
        }
    }

    @Test
    public void errorsPastTheLimitUnregisterAndClose() throws Exception
    {
        Socket[] saPair = connect();
        Socket peer = saPair[0];
        Socket sock = saPair[1];
        ConnectionHandler handler = new ConnectionHandler(new InputQueue(), new Queue());
        try
        {
            ConnectionInfo info = new ConnectionInfo(handler, sock, 7);
            assertSame(info, handler.hmConnectionInfo.get("7"));

            // A ConnectionInfo is processing as soon as it has been constructed.
            assertTrue(info.isProcessing());

            // At the limit the connection stays; one more error in a row ends it.
            for (int i = 0; i < ConnectionInfo.MAX_ERROR; i++)
            {
                info.addError();
            }
            assertTrue(handler.hmConnectionInfo.containsKey("7"));
            info.addError();
            assertFalse(handler.hmConnectionInfo.containsKey("7"));

            peer.setSoTimeout(5000);
            // -1 means end of stream, showing that removing the connection also closed its
            // accepted socket.
            assertEquals(-1, peer.getInputStream().read());
        }
        finally
        {
            handler.stopHandler();
            peer.close();
        }
    }
}
