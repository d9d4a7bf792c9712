/*
 * Object stack backed by a Vector, with indexed get, insert, swap and removal. Out-of-range
 * indices are ignored or return null, and peek or pop on an empty stack returns null.
 */
package app.ui;

import java.util.Vector;

public class ObjectStack {

	Vector<Object> items;

	public ObjectStack() {
		items = new Vector<Object>(10);
	}

	public ObjectStack(int initialSize) {
		items = new Vector<Object>(initialSize);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Shallow copy: the new stack holds the same element references in the same order. An empty
	 * stack gives a new empty stack with capacity 1.
	 */
	public ObjectStack clone() {
		if (size() == 0)
			return new ObjectStack(1);
		ObjectStack cloned = new ObjectStack(size());
		for (int i = 0; i < size(); i++)
			cloned.push(get(i));
		return cloned;
	}

	public Object get(int i) {
		if (i >= items.size() || i < 0)
			return null;
		return items.elementAt(i);
	}

	/**
	 * A position at or past the end appends. A negative position is passed to insertElementAt,
	 * which throws ArrayIndexOutOfBoundsException.
	 */
	public void insert(Object instance, int position) {
		if (position < items.size())
			items.insertElementAt(instance, position);
		else
			items.add(instance);
	}

	public boolean isEmpty() {
		return items.size() == 0;
	}

	public Object peek() {
		if (items.size() > 0)
			return items.lastElement();
		else
			return null;
	}

	public Object pop() {
		Object last = null;
		if (items.size() > 0) {
			int lastIndex = items.size() - 1;
			last = items.elementAt(lastIndex);
			items.remove(lastIndex);
		}
		return last;
	}

	public void push(Object instance) {
		items.add(instance);
	}

	/**
	 * Removes only the first element equal to instance by equals; nothing happens if there is
	 * none.
	 */
	public void remove(Object instance) {
		items.remove(instance);
	}

	public void removeAt(int index) {
		if (index < 0 || index >= size())
			return;
		items.remove(index);
	}

	public int size() {
		return items.size();
	}

	/**
	 * Equal indices, or either index out of range, leave the stack unchanged.
	 */
	public void swap(int index, int i2) {
		if (index == i2)
			return;
		if (index < 0 || index >= items.size())
			return;
		if (i2 < 0 || i2 >= items.size())
			return;
		Object item1 = items.elementAt(index);
		Object item2 = items.elementAt(i2);
		items.set(index, item2);
		items.set(i2, item1);
	}

}
