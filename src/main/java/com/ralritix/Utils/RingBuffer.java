/*
 * Stores bytes in a fixed circular array: put advances producerIndex and get advances
 * consumerIndex, each wrapping to 0 at bufferSize. One slot stays unused, so equal indices mean
 * empty and a buffer created with size n holds at most n bytes. put and get move all requested
 * bytes or none. create must run first, since buffer is null until then; flush empties it while
 * destroy also drops the array.
 */
package com.ralritix.Utils;

public class RingBuffer {
    //------------------------------------------------------------------------------
    // public interface
    //------------------------------------------------------------------------------
	/**
	 * Sets up the ring buffer with the default ring buffer size (5MB)
	 */
	public boolean create(String name) {
		return create(name, DEFAULT_RING_SIZE);
	}

	/**
	 * Allocates size+1 bytes for the spare slot and resets both indices; create("x", 10) gives
	 * bufferSize 11 and capacity 10.
	 */
	public boolean create(String name, int size) {
		boolean result = false;
		this.name = name;
		producerIndex = 0;
		consumerIndex = 0;
		buffer = new byte[size+1];
		if (buffer != null) {
			bufferSize = size + 1;
			result = true;
		}
		return result;
	}

	public void destroy() {
		buffer = null;
		bufferSize = 0;
		producerIndex = 0;
		consumerIndex = 0;
	}

    public final String getName() {
        return name;
    }

	public boolean isEmpty() {
		return(producerIndex == consumerIndex);
	}

	public boolean isFull() {
		return maxGetSize() == (bufferSize - 1);
	}

	public int maxGetSize() {
		int consumer = consumerIndex;
		int producer = producerIndex;

		return calcGetSize(consumer, producer, bufferSize);
	}

	public int maxPutSize() {
		int consumer = consumerIndex;
		int producer = producerIndex;

		return calcPutSize(consumer, producer, bufferSize);
	}

	public boolean put(byte[] data, int offset, int count) {
		boolean result = false;
		int maxPutSize = maxPutSize();
		int consumer = consumerIndex;

		maxPutSize = calcPutSize(consumer, producerIndex, bufferSize);
		if(maxPutSize >= count) {
			// Free space may run to the array end and then wrap; e.g. bufferSize 11, producer 9,
			// consumer 4, count 4 copies 2 bytes to 9..10, then 2 to 0..1, leaving producer 2.
			if(producerIndex >= consumer) {
				int len = Math.min(bufferSize - producerIndex, count);
				System.arraycopy(data, offset, buffer, producerIndex, len);
				offset += len;
				producerIndex += len;

				if(producerIndex == bufferSize) producerIndex = 0;

				count -= len;
				if(count > 0) {
					System.arraycopy(data, offset, buffer, producerIndex, count);
					producerIndex = count;
				}
			} else {
				// Producer is behind consumer, so free space is contiguous and the size check
				// keeps the copy short of consumer.
				System.arraycopy(data, offset, buffer, producerIndex, count);
				producerIndex += count;
			}
			result = true;
		}
		return result;
	}

	public boolean get(byte[] data, int offset, int count) {
		boolean result = false;
		int maxGetSize = maxGetSize();
		int producer = producerIndex;

		maxGetSize = calcGetSize(consumerIndex, producer, bufferSize);
		if(maxGetSize >= count) {
			// Data is contiguous only when producer is ahead; otherwise it runs to the array end,
			// then wraps to 0.
			if(producer > consumerIndex) {
				System.arraycopy(buffer, consumerIndex, data, offset, count);
				consumerIndex += count;
			} else {
				int len = Math.min(bufferSize-consumerIndex, count);
				System.arraycopy(buffer, consumerIndex, data, offset, len);
				offset += len;
				consumerIndex += len;

				if(consumerIndex == bufferSize) consumerIndex = 0;

				count -= len;
				if(count > 0) {
					System.arraycopy(buffer, consumerIndex, data, offset, count);
					consumerIndex = count;
				}
			}
			result = true;
		}
		return result;
	}

	public boolean peek(byte[] data) {
		boolean result = false;

		// Copies the next byte into data[0] without advancing consumerIndex.
		if(maxGetSize() > 0 && data != null && data.length > 0) {
			data[0] = buffer[consumerIndex];
			result = true;
		}
		return result;
	}

	public void flush() {
		producerIndex = 0;
		consumerIndex = 0;
	}

    //------------------------------------------------------------------------------
    // Protected methods
    //------------------------------------------------------------------------------
	protected int calcPutSize(int consumer, int producer, int size) {
		int result;

		if(consumer == producer) {
			// Subtracting 1 keeps the spare slot so a full buffer never makes the indices equal;
			// e.g. size 11, consumer 3, producer 8 gives 11-8+3-1 = 5 free.
			result = size - 1;
		} else if (consumer > producer) {
			result = consumer - producer - 1;
		} else {
			result = size - producer + consumer - 1;
		}
		return result;
	}

	protected int calcGetSize (int consumer, int producer, int size) {
		int result;
		if(producer == consumer) {
			result = 0;
		} else if (producer > consumer) {
			result = producer - consumer;
		} else {
			// Data wraps past the array end; e.g. size 11, consumer 8, producer 3 gives 11-8+3 = 6
			// bytes.
			result = size - consumer + producer;
		}
		return result;
	}

    //------------------------------------------------------------------------------
    // Protected member variables
    //------------------------------------------------------------------------------
	protected int producerIndex = 0;
	protected int consumerIndex = 0;
	protected byte[] buffer = null;
	protected int bufferSize = 0;
    protected String name = "";
    public static final int DEFAULT_RING_SIZE = (5*1024*1024);
} // class RingBuffer
