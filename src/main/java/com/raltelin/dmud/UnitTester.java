/*
 * Exercises InputQueue by hand and prints results to stderr for a reader to compare, without
 * asserting. It first checks FIFO order, the exception on an empty dequeue, peek and size. It then
 * feeds raw byte chunks through incomingMessage, covering text framed by Message.HEADER and
 * FOOTER, bytes before or after the frame, a second connection id, and one message split across
 * two calls. It ends by starting a ConnectionHandler and a Listener on the default port.
 */
package com.raltelin.dmud;

import com.raltelin.dmud.message.MessageTooLargeException;
import com.raltelin.dmud.net.ConnectionHandler;
import com.raltelin.dmud.net.Listener;
import com.raltelin.dmud.util.InputQueue;
import com.raltelin.dmud.util.Queue;

import java.util.NoSuchElementException;

public class UnitTester
{
	public static void main(String[] args)
	{
		InputQueue queue = new InputQueue();
		
		Object o, o2, o3;
		o = new Object();
		queue.enqueue(o);

		o2 = new Object();
		queue.enqueue(o2);

		o3 = new Object();
		queue.enqueue(o3);

		Object qo = queue.dequeue();
		Object qo2 = queue.dequeue();
		Object qo3 = queue.dequeue();
		
		// The == checks identity, so this passes only if dequeue hands back the very same objects
		// in the order they were enqueued.
		if (qo == o && qo2 == o2 && qo3 == o3)
		{
			System.err.println("OK Queueing worked");
		}
		
		try
		{
			// Three dequeues have emptied the queue, so an exception is expected; if none is
			// thrown, nothing is printed.
			queue.dequeue();
		}
		catch (NoSuchElementException e)
		{
			System.err.println("OK Queue threw exception when empty.");
		}
		
		queue.enqueue(o);
		queue.enqueue(o2);
		queue.enqueue(o3);
		
		// peek is expected to return the head, o, without removing it, which is why the size
		// printed next should still be 3.
		if (queue.peek().equals(o))
		{
			System.err.println("OK Peeking working");
		}
		
		System.err.println("Queue size should be 3: " + String.valueOf(queue.getSize()));
		
		byte[] bMessage = "<!start!>this is my test message<#end#>".getBytes();
		
		try
		{
			// A complete framed message for connection "0" is expected to add exactly one Message,
			// so the size goes from 3 to 4.
			queue.incomingMessage("0", bMessage);
		}
		catch (MessageTooLargeException e)
		{
			System.err.println("This message should not have been thrown! " + e.getMessage());
		}		

		System.err.println("Queue size should be 4: " + String.valueOf(queue.getSize()));
		
		// These three dequeues discard o, o2 and o3, leaving the framed message at the head.
		queue.dequeue();
		queue.dequeue();
		queue.dequeue();
		
		System.err.println("Should say:  0: 'this is my test message'");
		System.err.println(queue.dequeue());
		
		// The "foo" before the header is expected to be dropped, leaving only the framed text.
		bMessage = "foo<!start!>this is my second test message<#end#>".getBytes();
		
		try
		{
			queue.incomingMessage("0", bMessage);
		}
		catch (MessageTooLargeException e)
		{
			System.err.println("This message should not have been thrown!" + e.getMessage());			
		}
		
		
		System.err.println("Should say: 0: 'this is my second test message'");
		System.err.println(queue.dequeue());
		
		// The "bar" after the footer is expected not to appear in this message.
		bMessage = "<!start!>this is my third test message<#end#>bar".getBytes();
		
		try
		{
			queue.incomingMessage("0", bMessage);
		}
		catch (MessageTooLargeException e)
		{
			System.err.println("This message should not have been thrown!" + e.getMessage());			
		}

		System.err.println("Should say: 0: 'this is my third test message'");
		System.err.println(queue.dequeue());
		
		bMessage = "<!start!>this is a second connection test<#end#>".getBytes();
		
		try
		{
			queue.incomingMessage("1", bMessage);
		}
		catch (MessageTooLargeException e)
		{
			System.err.println("This message should not have been thrown!" + e.getMessage());			
		}

		System.err.println("Should say: 1: 'this is a second connection test'");
		System.err.println(queue.dequeue());
		
		// One full message is followed by a header with no footer, so only the fourth message is
		// expected to come out now.
		bMessage = "<!start!>this is my fourth test message<#end#><!start!>this is my fifth".getBytes();
		
		try
		{
			queue.incomingMessage("0", bMessage);
		}
		catch (MessageTooLargeException e)
		{
			System.err.println("This message should not have been thrown!" + e.getMessage());			
		}

		System.err.println("Should say: 0: 'this is my fourth test message'");
		System.err.println(queue.dequeue());
		
		bMessage = " test message<#end#>".getBytes();
		
		try
		{
			// This chunk has no header, and the expected output joins "this is my fifth" with "
			// test message", so the partial text from the last call must be kept for connection
			// "0".
			queue.incomingMessage("0", bMessage);
		}
		catch (MessageTooLargeException e)
		{
			System.err.println("This message should not have been thrown!" + e.getMessage());			
		}

		System.err.println("Should say: 0: 'this is my fifth test message'");
		System.err.println(queue.dequeue());
		
		Queue oQueue = new Queue();

		// The handler is given this same input queue, so bytes arriving on sockets reach
		// incomingMessage on this queue.
		ConnectionHandler oConnectionHandler = new ConnectionHandler(queue, oQueue);
		// Binds Server.SERVER_PORT (8887). The handler thread is not a daemon, so
		// the program keeps running after main returns.
		new Listener(oConnectionHandler, Server.SERVER_PORT);
	}
}
