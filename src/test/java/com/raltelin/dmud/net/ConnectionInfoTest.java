package com.raltelin.dmud.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.raltelin.dmud.util.InputQueue;
import com.raltelin.dmud.util.Queue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ConnectionInfoTest
{
    @Test
    public void errorsPastTheLimitUnregisterAndClose() throws Exception
    {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket peer = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
        Socket sock = ss.accept();
        ss.close();
        ConnectionHandler handler = new ConnectionHandler(new InputQueue(), new Queue());
        try
        {
            ConnectionInfo info = new ConnectionInfo(handler, sock, 7);
            assertSame(info, handler.hmConnectionInfo.get("7"));

            long lDeadline = System.currentTimeMillis() + 5000;
            while (!info.isProcessing() && System.currentTimeMillis() < lDeadline)
            {
                Thread.sleep(10);
            }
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
            assertEquals(-1, peer.getInputStream().read());
        }
        finally
        {
            handler.stopHandler();
            peer.close();
        }
    }
}
