/*
 * Fixed-capacity char deque held in a power-of-two array, so every index wraps with & mask instead
 * of modulo. head marks the first char and count the number stored, so the chars run from head to
 * head+count-1, wrapping. Adding at either end when full overwrites instead of growing. endsWith()
 * compares the last chars against a pattern.
 */
package com.mivorio.dev130378.app151528;

import java.util.NoSuchElementException;

/**
 * CharRingBuffer: a char ring buffer.
 */
public final class CharRingBuffer {
    int count;
    private final char[] buffer;
    private int head;
    private int mask;

    public CharRingBuffer(int size) {
        int powerOfTwoSize;
        // Rounds up to a power of two by smearing the highest set bit of size-1 into all lower
        // bits. Size 5 gives i=4, smeared to 7, for capacity 8; size 8 gives i=7, also capacity 8.
        // Sizes below 4 get 4.
        if (size >= 4) {
            int i = size - 1;
            i |= i >>> 1;
            i |= i >>> 2;
            i |= i >>> 4;
            i |= i >>> 8;
            i |= i >>> 16;
            powerOfTwoSize = i + 1;
        }
        else
            powerOfTwoSize = 4;

        buffer = new char[powerOfTwoSize];
        mask = buffer.length - 1;
    }

    /**
     * Free slots: capacity minus the chars stored.
     */
    public int remaining() {
        return buffer.length - count;
    }

    /**
     * Add an character at the front of the buffer
     */
    public void addFirst(char c) {
        // The & mask wraps negative indices too: head 0 with capacity 8 becomes 7. When full, this
        // slot holds the last char, which is overwritten, so count stays at capacity.
        head = (head - 1) & mask;
        buffer[head] = c;

        if (count != buffer.length)
            count++;
    }

    /**
     * Returns true if the character array matches the last chars in the buffer..
     */
    public boolean endsWith(CharSequence arr) {
        if (count < arr.length())
            return false;

        int arrLen = arr.length();
        // rbw is the index of the first of the last arr.length chars. Example: capacity 4, head 2
        // and count 3, holding a, b, c at indices 2, 3, 0. endsWith("bc") starts at 3 and reads
        // index 3, then 4&3=0. An empty pattern matches.
        int rbw = head + (count - arr.length());
        for (int k = 0; k < arrLen; k++) {
            if (buffer[(rbw + k) & mask] != arr.charAt(k))
                return false;
        }

        return true;
    }

    /**
     * Returns true if the character array matches the last chars in the buffer..
     */
    public boolean endsWith(char[] arr) {
        if (count < arr.length)
            return false;

        int arrLen = arr.length;
        int rbw = head + (count - arr.length);
        for (int k = 0; k < arrLen; k++) {
            if (buffer[(rbw + k) & mask] != arr[k])
                return false;
        }

        return true;
    }

    public char removeFirst() {
        if (count == 0)
            throw new NoSuchElementException();

        char value = buffer[head];
        head = (head + 1) & mask;
        count--;

        return value;
    }

    /**
     * Add an character at the end of the buffer (FIFO). Returns true in all cases for chaining.
     */
    public boolean addLast(char c) {
        // When full, the tail slot is the head slot, so the oldest char is overwritten and head
        // moves on to the next oldest.
        int tail = (head + count) & mask;
        buffer[tail] = c;

        if (count == buffer.length) {
            head = (head + 1) & mask;
            return true;
        }
        else {
            count++;
            return true;
        }
    }

    public char peekFirst() {
        // An empty buffer returns char 0, which looks the same as a stored zero char.
        if (count == 0)
            return 0;
        else
            return buffer[head];
    }

    public char peekLast() {
        if (count == 0)
            return 0;
        else
            return buffer[(head + count - 1) & mask];
    }

    @Override
    public String toString() {
        char[] arr = new char[count];
        if (count > 0) {
            int end = (head + count) & mask;
            // Contiguous chars are copied in one step. A full buffer with head 0 has end 0 and is
            // also copied in one step. Otherwise the run wraps, and the part from head to the
            // array's end is copied before the part from index 0.
            if (head < end)
                System.arraycopy(buffer, head, arr, 0, count);
            else if (head == 0)
                System.arraycopy(buffer, 0, arr, 0, count);
            else if (head >= end) {
                int size = buffer.length - head;
                System.arraycopy(buffer, head, arr, 0, size);
                System.arraycopy(buffer, 0, arr, size, end);
            }
        }

        return new String(arr);
    }
}
