/*
 * Integer FIFO whose behaviour depends on how many times init has been called: values are stored
 * only in pass 2 and replayed in order in pass 3.
 */
package com.renvaren.dmdplayground.map.router.codec;

public class IntegerFifo3Pass {

    private int[] values;
    private int pos;
    private int size;
    private int pass;

    public IntegerFifo3Pass(int initialSize) {
        if (initialSize < 4) initialSize = 4;
        values = new int[initialSize];
    }

    public void init() {
        pass++;
        pos = 0;
    }

    public void add(int v) {
        if (pass == 2) {
            if (size == values.length) {
                // Doubles capacity when full; the minimum of 4 keeps it growing.
                int[] tmp = new int[2 * size];
                System.arraycopy(values, 0, tmp, 0, size);
                values = tmp;
            }
            values[size++] = v;
        }
    }

    public int getNext() {
        // Before pass 3, returns 1 without consuming anything.
        return pass == 3 ? get(pos++) : 1;
    }

    private int get(int idx) {
        if (idx >= size) throw new IndexOutOfBoundsException("list size=" + size + " idx=" + idx);
        return values[idx];
    }

}
