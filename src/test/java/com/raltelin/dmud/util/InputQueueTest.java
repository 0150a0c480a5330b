/*
 * Feeds raw byte chunks into InputQueue.incomingMessage under sender ids and checks which Messages
 * come out of dequeue. Text becomes a message only when it lies between a "<!start!>" header and
 * an "<#end#>" footer from the same sender. Unfinished frames are kept per sender from one call to
 * the next, and bytes outside frames are dropped. An unfinished frame of MAX_MESSAGE_SIZE bytes
 * locks out that sender only.
 */
package com.raltelin.dmud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltelin.dmud.message.Message;
import com.raltelin.dmud.message.MessageTooLargeException;

import java.util.Arrays;

import org.junit.Test;

public class InputQueueTest
{
    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * queue.
     */
    protected InputQueue queue = new InputQueue();

    protected void send(String sSender, String sData) throws MessageTooLargeException
    {
        // getBytes uses the default charset; all the text in these tests is ASCII.
        queue.incomingMessage(sSender, sData.getBytes());
    }

    protected void assertNext(String sSender, String sContent)
    {
        Message msg = (Message) queue.dequeue();
        assertEquals(sSender, msg.getConnectionId());
        assertEquals(sContent, msg.getContent());
    }

    @Test
    public void fragmentJoinsOnlyWithItsOwnSender() throws Exception
    {
        send("a", "<!start!>hel");
        // "b" has no open frame, so its chunk is dropped and does not complete the frame from "a".
        send("b", "lo<#end#>");
        assertEquals(0, queue.getSize());
        send("a", "lo<#end#>");
        assertEquals(1, queue.getSize());
        assertNext("a", "hello");
    }

    @Test
    public void bytesOutsideFramesAreDropped() throws Exception
    {
        // Neither "stray" nor the footer without a header becomes a message, and the "junk" before
        // the next header is skipped.
        send("0", "stray<#end#>");
        send("0", "junk<!start!>ok<#end#>");
        assertEquals(1, queue.getSize());
        assertNext("0", "ok");
    }

    @Test
    public void footerRightBeforeHeaderKeepsTheConnectionGoing() throws Exception
    {
        // The text and footer before the header are dropped, yet the following frame in the same
        // chunk is read, and so is the frame in the next call.
        send("0", "x<#end#><!start!>hi<#end#>");
        send("0", "<!start!>next<#end#>");
        assertEquals(2, queue.getSize());
        assertNext("0", "hi");
        assertNext("0", "next");
    }

    @Test
    public void severalMessagesInOneRead() throws Exception
    {
        // The third frame stays open after this call and is finished by the next one.
        send("0", "<!start!>one<#end#><!start!>two<#end#><!start!>thr");
        send("0", "ee<#end#>");
        assertEquals(3, queue.getSize());
        assertNext("0", "one");
        assertNext("0", "two");
        assertNext("0", "three");
    }

    @Test
    public void tooLargeLocksOnlyThatSender() throws Exception
    {
        // The header is followed by MAX_MESSAGE_SIZE 'x' characters and no footer.
        char[] caFill = new char[InputQueue.MAX_MESSAGE_SIZE];
        Arrays.fill(caFill, 'x');
        try
        {
            send("big", "<!start!>" + new String(caFill));
            fail("no MessageTooLargeException");
        }
        catch (MessageTooLargeException e)
        {
            assertEquals("big", e.getConnectionId());
        }
        try
        {
            // Once locked, even a well-formed frame from "big" throws.
            send("big", "<!start!>ok<#end#>");
            fail("a locked sender was read again");
        }
        catch (MessageTooLargeException e)
        {
            assertEquals("big", e.getConnectionId());
        }
        // Another sender is not affected by the lock.
        send("small", "<!start!>ok<#end#>");
        assertEquals(1, queue.getSize());
        assertNext("small", "ok");
    }
}
