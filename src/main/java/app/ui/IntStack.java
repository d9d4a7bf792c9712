/*
 * Growable int stack that also allows indexed reads and removal. When full it grows by 16 slots.
 * Out-of-range get and a pop on an empty stack return 0 instead of throwing.
 */
package app.ui;

public class IntStack {

	int[] data;

	public IntStack() {
		data = new int[16];
	}

	public IntStack(int size) {
		data = new int[size];
	}

	void ensureCapacity() {
		if (size >= data.length) {
			int[] newData = new int[data.length + 16];

			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}
	}

	public int get(int i) {
		if (i < 0 || i >= size)
			return 0;
		return data[i];
	}

	public void clear() {
		size = 0;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Shifts each later element down one place, so order is kept.
	 */
	public void removeAt(int index) {
		if (index < 0 || index >= size)
			return;
		while (index < size - 1) {
			data[index] = data[index + 1];
			index++;
		}
		size--;
	}

	int size = 0;

	public int pop() {
		if (size > 0) {
			size--;
			return data[size];
		}
		return 0;
	}

	public void push(int value) {
		ensureCapacity();
		data[size++] = value;
	}

}
