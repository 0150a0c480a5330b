package com.raltelin.dmud.util;

import com.raltelin.dmud.message.Message;

import java.util.NoSuchElementException;

import org.python.util.PythonInterpreter;

/**
Processor thread for pulling data out of the input queue and spitting data
into the output queue.
*/
public class ProcessorThread implements Runnable
{
	/**
	Length of time in milliseconds to sleep.
	*/
	protected int SLEEP_MILLIS = 75;

	/**
	Main processor portion of the thread.
	*/
	protected Thread tProcessor;

	/**
	Thread group that this thread belongs to.
	*/
	protected ThreadGroup tgManager;

	/**
	The last message that came in.
	*/
	protected Message msg;

	/**
	Last time used, in milliseconds.
	*/
	protected long lLastUsedMillis;

	/**
	Shutdown time, in milliseconds.
	*/
	protected long lShutdownMillis;

	/**
	Whether the thread is currently processing a message.
	*/
	protected boolean bActive;

	/**
	Processing trigger.
	*/
	protected volatile boolean bProcessing;

	/**
	Python interpreter (Jython).
	*/
	protected PythonInterpreter pyInterp;

	/**
	Input queue of messages.
	*/
	protected Queue qInput;

	/**
	Output queue for processed messages.
	*/
	protected Queue qOutput;

	/**
	Constructor for the processor. Starts the processing thread.
	@param tgManager Thread group of the manager.
	@param qInput Input queue of messages. Fragmented messages should already
	be joined elsewhere.
	@param qOutput Output queue.
	*/
	public ProcessorThread(ThreadGroup tgManager, Queue qInput,
	Queue qOutput)
	{
		/* Store the thread group and the queues. */
		this.tgManager = tgManager;
		this.qInput = qInput;
		this.qOutput = qOutput;

		/* Create the Python interpreter. */
		pyInterp = new PythonInterpreter();

		/* Create the thread and start it. The trigger is set first, so a
		shutdown that comes before run begins is kept. */
		bProcessing = true;
		tProcessor = new Thread(tgManager, this);
		// The thread starts before lLastUsedMillis is set, so getLastUsed can return 0 until the
		// next line runs.
		tProcessor.start();

		/* Record the creation time. */
		lLastUsedMillis = System.currentTimeMillis();

		/* Initialization ends with this not being used yet. */
		bActive = false;
	}

	/**
	Main loop of the thread. Just loops and sleeps and grabs items from the
	input event queue.
	*/
	public void run()
	{
		/* Do a lookup for messages. */
		Message msg = null;

		/* See if we're supposed to do anything. */
		while(bProcessing)
		{
			/* Check for new messages. */
			try
			{
				// dequeue throws on an empty queue, which leaves msg null and bActive unchanged,
				// so the pass only sleeps.
				msg = (Message) qInput.dequeue();

				/* Resource is active if we have a message. */
				bActive = true;
			}
			catch(NoSuchElementException nsee) {}

			/* If there's a message, do something with it. Otherwise,
			just sleep. */
			if(msg != null)
			{
				/* For now, we just want to know about the message. Use the output
				queue for storage. */
				qOutput.enqueue(msg);

				/* Reset the message so that we don't process the same
				thing twice. */
				msg = null;

				/* Record when the thread was last used. */
				lLastUsedMillis = System.currentTimeMillis();
				// The message is passed to the output queue unchanged, and pyInterp is not used in
				// this loop.
				bActive = false;
			}

			/* Sleep until the next check. */
			try
			{
				// Every pass sleeps, even after handling a message, so one thread forwards at most
				// about 13 messages per second (1000 / 75). Interrupts are ignored, so a shutdown
				// takes effect only at the next loop check.
				Thread.sleep(SLEEP_MILLIS);
			}

			/* Ignore any interruptions.
			*/
			catch(InterruptedException ie) {}
		}

		/* Release the interpreter. */
		pyInterp = null;
	}

	/**
	Tells the thread to stop processing.
	*/
	public void shutdown()
	{
		/* Stop the processing loop. */
		bProcessing = false;

		/* Drop the thread reference. */
		tProcessor = null;
	}

	/**
	Lists if the thread is active, i.e., currently processing a message.
	@return If the thread is active or not, given as a boolean.
	*/
	public boolean isActive()
	{
		return bActive;
	}

	/**
	Find out when this thread was last used, to see if it has been idle.
	@return The last time in milliseconds that this thread was used.
	*/
	public long getLastUsed()
	{
		// This is the creation time until the first message is forwarded, then the time of the
		// latest forward.
		return lLastUsedMillis;
	}
}
