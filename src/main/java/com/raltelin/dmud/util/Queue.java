package com.raltelin.dmud.util;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
Representation of an input or output queue.
*/
public class Queue
{
	/**
	Actual accumulation of objects that were added to the queue.
	*/
	LinkedList list = new LinkedList();

	/**
	Adds an object to the queue.
	@param o Object to add.
	*/
	public void enqueue(Object o)
	{
		// enqueue and dequeue lock on list, so producer and consumer threads never modify the list
		// at the same time.
		synchronized(list)
		{
			/* Add to the end. */
			list.addLast(o);
		}
	}

	/**
	Dequeues the first/oldest object in the queue.
	@return The oldest object, if there is one. Otherwise, it throws an
	exception.
	@exception NoSuchElementException If there's no element to dequeue.
	*/
	public Object dequeue() throws NoSuchElementException
	{
		/* Throws a NoSuchElementException if this queue is empty. */
		Object o;

		synchronized(list)
		{
			// removeFirst throws NoSuchElementException when the list is empty. The exception
			// leaves the synchronized block, which releases the lock.
			o = list.removeFirst();
		}

		return o;
	}

	/**
	Peeks at the first/oldest object in the queue.
	@return The oldest object, if there is one. Otherwise, it throws an
	exception.
	@exception NoSuchElementException If there's no element to peek at.
	*/
	public Object peek() throws NoSuchElementException
	{
		/* Throws a NoSuchElementException if this queue is empty. */
		synchronized(list)
		{
			return list.getFirst();
		}
	}

	/**
	Retrieves the size.
	@return Number of elements in the queue.
	*/
	public int getSize()
	{
		synchronized(list)
		{
			return list.size();
		}
	}
}
