package com.raltelin.dmud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ServerTest
{
    protected static final long TIMEOUT_MILLIS = 10000;

    protected static int freePort() throws IOException
    {
        ServerSocket ss = new ServerSocket(0);
        int iPort = ss.getLocalPort();
        ss.close();
        return iPort;
    }

    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long lDeadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < lDeadline)
        {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    protected static int countThreads(String sGroup)
    {
        int iCount = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            ThreadGroup tg = t.getThreadGroup();
            if (tg != null && tg.getName().equals(sGroup))
            {
                iCount++;
            }
        }
        return iCount;
    }

    @Test
    public void startAndStopFollowTheSetters() throws Exception
    {
        final Server server = new Server();
        int iPort = freePort();
        server.setPort(iPort);
        server.setThreadCount(3);
        server.setThreadGroupName("Embedding Test Group");
        server.startServer();
        try
        {
            assertTrue(waitFor(() -> server.getListener().isListening()));
            new Socket("127.0.0.1", iPort).close();
            assertEquals(3, countThreads("Embedding Test Group"));
        }
        finally
        {
            server.stopServer();
        }
        assertFalse(server.getListener().isListening());
        assertTrue(waitFor(() -> countThreads("Embedding Test Group") == 0));
    }
}
