package com.raltelin.dmud.util;

import com.raltelin.dmud.message.Message;
import com.raltelin.dmud.message.MessageTooLargeException;

import java.util.Hashtable;

/**
Representation of an input queue, which serves as an intermediary between
the TCP/IP server and the processor. Provides a Queue as well as aims to
handle message fragmentation such that messages placed in the queue do not
contain fragments.

Actually, this queue should probably be considered defective, as it's not really
even thread safe. There should be a better way of handling the message
fragmentation that obviates having to go poking around in the Hashtable that
this stuff uses (via multiple C-style loops) and copying down byte arrays
several times. This should be cleaned up thoroughly at some point. The main
problem here is that we can't limit the size of the communications header or
the communications footer, so message content can be of any length. Also, it
is possible for messages to be broken up into parts with intermediate content
transfers from other clients.
*/
public class InputQueue extends Queue
{
	/**
	Maximum size of a single message received from the TCP/IP server. 65536
	bytes (64K) should be more than enough.
	*/
	protected static final int MAX_MESSAGE_SIZE = 65536;

	/**
	Table of pending messages from clients. Each message uses a String such
	as the client's IP address as a hash key, and as message fragment content
	flows in up to the maximum message size, the table value will be "locked"
	with a size value that is detected as being too large. It's important to
	distinguish this from an unlocked value because otherwise we'd set an empty
	value in the table for senders upon which we're expecting input.
	*/
	protected Hashtable htMessages = new Hashtable();

	/**
	Called when an injection of TCP/IP data occurs. Adds complete messages to
	the queue with different content names (i.e., different hash keys) for
	different entities sending data. Cuts into and maintains possible incomplete
	messages via the hash table maintained in this class with key names as
	the hash keys such that a message can be cut and put together later.
	@param sender Key name of the sender (e.g., IP address).
	@param rawData Raw data received.
	@exception MessageTooLargeException If message is too large.
	*/
	public void incomingMessage(String sender,
	byte[] rawData) throws MessageTooLargeException
	{
		/* Get pending data from the table. This data is presumed to contain an
		incomplete message. */
		byte[] pendingData = null;
		// Set true only by a branch that leaves bytes to rescan, so the loop below runs once more
		// only when the buffer actually shrank.
		boolean scanAgain = true;

		/* If the data pending from this sender is locked (too large), refuse
		to add anything further to it. */
		byte[] lockedData = (byte[]) htMessages.get(sender);
		// A stored value longer than MAX_MESSAGE_SIZE marks the sender as locked. This method
		// never clears it, so every later call for this sender throws here and discards rawData.
		if(lockedData != null && lockedData.length > MAX_MESSAGE_SIZE)
			throw new MessageTooLargeException(sender);

		/* If there's no data pending from the same sender, assume we can start
		anew with the data received from the sender. */
		if(htMessages.get(sender) == null)
		{
			// Copy the first fragment, since this array may be stored in the table and kept past
			// this call.
			pendingData = new byte[rawData.length];
			System.arraycopy(rawData, 0, pendingData, 0, rawData.length);
		}

		/* Otherwise, expect that we're receiving another part of an incomplete
		message from the sender. This is where it is necessary to string
		together incoming bytes from different parts of a message. */
		else
		{
			/* Copy out the bytes from the table into a temporary holding place. */
			byte[] byteHoldup = new byte[((byte[]) htMessages.get(sender)).length];
			// Join the old and new bytes. For example, 10 pending bytes plus 5 new ones give 15
			// bytes, with the old data at 0..9 and the new at 10..14.
			System.arraycopy((byte[]) htMessages.get(sender), 0, byteHoldup, 0,
				((byte[]) htMessages.get(sender)).length);

			/* Allocate enough space in the new pending data byte array to hold the
			old (table) data and the new rawData. */
			pendingData = new byte[((byte[]) htMessages.get(sender)).length +
				rawData.length];

			/* Put the previous message parts into the new byte array. */
			System.arraycopy(byteHoldup, 0, pendingData, 0, byteHoldup.length);

			/* Add the new raw message data, too. */
			System.arraycopy(rawData, 0, pendingData, byteHoldup.length,
				rawData.length);

			/* Let the garbage collector do its thing. */
			byteHoldup = null;
		}

		/* Loop until we find no further messages. */
		do
		{
			// Cleared each pass. A buffer with a header but no footer, or with neither, ends the
			// loop and is kept whole as pending data.
			scanAgain = false;

			/* Get indexes to the start and end of a message, if any are indeed
			there. */
			int nMessageStart = scanByteArray(pendingData, baMessageHeader);
			// Both scans start at index 0 and find the first match, so the footer found may lie
			// before the header.
			int nMessageEnd = scanByteArray(pendingData, baMessageFooter);

			/* Move the end index past the footer. */
			if(nMessageEnd > -1)
				nMessageEnd = nMessageEnd + baMessageFooter.length;

			/* Check both ends of a message. There is no need to check for a gap
			between a header and footer since we can have header-only and
			footer-only references (e.g., handling a case where a message spans
			multiple content injections). */
			if(nMessageStart > -1 && nMessageEnd > -1 &&
			nMessageEnd > nMessageStart)
			{
				/* Holding space for the first part of combined data. */
				byte[] byteHoldup = null;

				/* Copy out the data between the header and footer. */
				byteHoldup = new byte[nMessageEnd - baMessageFooter.length
					- nMessageStart - baMessageHeader.length];

				// The message holds only the bytes between header and footer. For
				// "<!start!>hi<#end#>" the start is 0, the footer is at 11 and the end is 18,
				// giving a 2-byte message and no remainder.
				System.arraycopy(pendingData, nMessageStart + baMessageHeader.length,
					byteHoldup, 0, byteHoldup.length);

				/* Plop a new message into the event queue. */
				enqueue(new Message(sender, new String(byteHoldup)));

				/* Get rid of the first part from the entire byte array. */
				byteHoldup = new byte[pendingData.length - nMessageEnd];
				// The remainder starts after the footer, so any bytes before the header are
				// dropped along with the message.
				System.arraycopy(pendingData, nMessageEnd, byteHoldup, 0,
					pendingData.length - nMessageEnd);

				/* Save the new data. */
				if(byteHoldup.length > 0)
				{
					pendingData = new byte[byteHoldup.length];
					System.arraycopy(byteHoldup, 0, pendingData, 0,
						pendingData.length);

					// The remainder may hold further complete messages, so scan again.
					scanAgain = true;
				}

				/* If nothing is left after the message, drop it. */
				else pendingData = null;
			}

			/* If there's message-footer-only, drop the data up to that. */
			else if(nMessageStart == -1 && nMessageEnd > -1)
			{
				// A footer with no header left in the buffer closes a message whose start was
				// lost, so everything up to and including the footer is dropped.
				byte[] byteHoldup;

				/* Save the new data. */
				if(pendingData.length - nMessageEnd > 0)
				{
					byteHoldup = new byte[pendingData.length - nMessageEnd];
					System.arraycopy(pendingData, nMessageEnd, byteHoldup, 0,
						pendingData.length - nMessageEnd);

					pendingData = new byte[byteHoldup.length];
					System.arraycopy(byteHoldup, 0, pendingData, 0,
						pendingData.length);

					// Rescan the rest, which may begin another message.
					scanAgain = true;
				}

				/* If nothing is left after the footer, drop it. */
				else pendingData = null;
			}

			/* If the footer comes before the header, drop everything up to the
			footer since the data before it is broken. */
			else if(nMessageStart >= nMessageEnd && nMessageEnd != -1)
			{
				// Here the header starts at or past the end of the footer. The remainder therefore
				// still holds the header, is never empty, and is scanned again.
				byte[] byteHoldup = null;

				/* Save the new data. */
				byteHoldup = new byte[pendingData.length - nMessageEnd];
				System.arraycopy(pendingData, nMessageEnd, byteHoldup, 0,
					pendingData.length - nMessageEnd);

				pendingData = new byte[byteHoldup.length];
				System.arraycopy(byteHoldup, 0, pendingData, 0,
					pendingData.length);

				scanAgain = true;
			}
		} while(scanAgain == true);

		/* Precautionary measures, preventing against too-big messages. If the
		message is too big, lockout the data. */
		if(pendingData != null && pendingData.length > MAX_MESSAGE_SIZE)
		{
			// Storing an oversized buffer locks the sender. Messages already enqueued in this call
			// stay queued even though the call throws.
			htMessages.put(sender, pendingData);

			throw new MessageTooLargeException(sender);
		}

		/* Otherwise, either put the data in the table (if there is any and
		the size isn't too large) or remove it from the table. */
		else
		{
			// A null buffer means everything was consumed, so the entry is removed and the next
			// call starts fresh.
			if(pendingData != null)
				htMessages.put(sender, pendingData);
			else
				htMessages.remove(sender);
		}
	}

	/**
	Scans the given byte array for the signature byte array.
	@param byteArray Byte array to scan.
	@param byteSignature Content to scan/look for.
	@return Index of the first occurrence of the signature byte array in
	the main array, or else -1.
	*/
	public static int scanByteArray(byte[] byteArray, byte[] byteSignature)
	{
		/* If both arrays are zero-length, the signature is not there. */
		if(byteArray.length != 0 || byteSignature.length != 0)
		{
			/* Make sure the signature byte array is no longer than the
			candidate byte array; otherwise, no. */
			if(byteArray.length >= byteSignature.length)
			{
				/* Loop through each candidate position in the array. */
				for(int i = 0; i <= byteArray.length - byteSignature.length; i++)
				{
					// An empty signature never matches, because this inner loop never runs and the
					// method falls through to -1.
					for(int j = 0; j < byteSignature.length; j++)
					{
						/* If we reach the last thing in the signature array and
						all things compare, we found the signature in the array. */
						if(byteArray[i + j] == byteSignature[j])
						{
							// Only the last signature byte matching confirms a hit. Scanning
							// "ab<#end#>" for the footer returns 2.
							if(j == byteSignature.length - 1)
							{
								return i;
							}
						}

						/* On each mismatch, bust out. */
						else
						{
							// Move on to the next starting position.
							break;
						}
					}
				}
			}
		}

		/* If we get here, the signature wasn't found. */
		return -1;
	}

	/**
	Byte array representation of a message header. This header is a pattern
	inserted into the message stream that will be matched during a routine
	check to detect the start of a message.
	*/
	protected static byte[] baMessageHeader =
		Message.HEADER.getBytes();

	/**
	Byte array representation of a message footer. This is a pattern in the
	message stream that will be matched to detect the end of a message.
	*/
	protected static byte[] baMessageFooter =
		Message.FOOTER.getBytes();
}
