/*
 * Starts a real Server on a free local port and talks to it over TCP. One test checks that the
 * port, thread count and thread group name set before startServer take effect, and that stopServer
 * undoes them. The other checks that framed text from each client is sent back to that same
 * client. The helpers poll against a shared ten-second limit, because the listener and the worker
 * threads start and stop on their own threads. Both tests call the setters before startServer and
 * call stopServer in a finally block.
 */
package com.raltelin.dmud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ServerTest
{
    protected static final long TIMEOUT_MILLIS = 10000;

    /**
     * Binding port 0 lets the operating system pick an unused port, whose number is read before
     * the socket is closed again.
     */
    protected static int freePort() throws IOException
    {
        ServerSocket ss = new ServerSocket(0);
        int iPort = ss.getLocalPort();
        ss.close();
        return iPort;
    }

    /**
     * Checks every 20 ms until the condition holds or the deadline passes, then checks once more,
     * so a condition that turns true right at the deadline still counts.
     */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long lDeadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < lDeadline)
        {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Counts live threads whose group name matches exactly; a thread whose group is null is
     * skipped.
     */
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

    /**
     * Blocks until exactly iLength bytes have arrived, or throws once the socket timeout passes;
     * the bytes are decoded with the default charset.
     */
    protected static String read(Socket sock, int iLength) throws IOException
    {
        byte[] baData = new byte[iLength];
        sock.setSoTimeout((int) TIMEOUT_MILLIS);
        new DataInputStream(sock.getInputStream()).readFully(baData);
        return new String(baData);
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
            // Opening and closing one connection shows that the port accepts clients before the
            // threads are counted.
            new Socket("127.0.0.1", iPort).close();
            // Three threads in the named group match the value given to setThreadCount.
            assertEquals(3, countThreads("Embedding Test Group"));
        }
        finally
        {
            server.stopServer();
        }
        // The listener is expected to stop at once, but the threads may take a while to end, so
        // their count is polled.
        assertFalse(server.getListener().isListening());
        assertTrue(waitFor(() -> countThreads("Embedding Test Group") == 0));
    }

    @Test
    public void echoesEachConnectionsOwnTexts() throws Exception
    {
        final Server server = new Server();
        int iPort = freePort();
        server.setPort(iPort);
        server.startServer();
        try
        {
            assertTrue(waitFor(() -> server.getListener().isListening()));
            Socket sockSplit = new Socket("127.0.0.1", iPort);
            Socket sockTwo = new Socket("127.0.0.1", iPort);

            OutputStream os = sockSplit.getOutputStream();
            // The "junk" before the header is not part of any frame, and the pause makes the rest
            // of the message likely to arrive in a later read, so the server has to join the two
            // parts.
            os.write("junk<!start!>split ".getBytes());
            os.flush();
            Thread.sleep(300);
            os.write("message<#end#>".getBytes());
            sockTwo.getOutputStream().write("<!start!>first<#end#><!start!>second<#end#>".getBytes());

            // 13 is the length of "split message", so the junk and the frame markers are not sent
            // back.
            assertEquals("split message", read(sockSplit, 13));
            // The processor threads may pass the two messages on in either order.
            String sTwo = read(sockTwo, 11);
            // 11 is the combined length of "first" and "second"; what actually arrived is passed
            // as the failure message.
            assertTrue(sTwo, sTwo.equals("firstsecond") || sTwo.equals("secondfirst"));
            sockSplit.close();
            sockTwo.close();
        }
        finally
        {
            server.stopServer();
        }
    }
}
