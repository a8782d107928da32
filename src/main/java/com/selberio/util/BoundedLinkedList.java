package com.selberio.util;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Bounded linked list class.
 * 
 */
public class BoundedLinkedList<E> extends LinkedList<E>
{
	private static final long serialVersionUID = -5812624128723320891L;
	/**
	 * Maximum size of the list.
	 */
	private final int maxSize;

	/**
	 * Initializes a new instance of the BoundedLinkedList<E> class.
	 * 
	 * @param maxSize Maximum size of the list.
	 */
	public BoundedLinkedList(int maxSize)
	{
		this.maxSize = maxSize;
	}
	
	/**
	 * Adds item to the end of the list.
	 * 
	 * @param obj Object to add to the list.
	 */
	public boolean add(E obj)
	{
		// When full, the oldest element is dropped first so the size never exceeds maxSize.
		if (size() == maxSize)
		{
			removeFirst();
		}
		return super.add(obj);
	}
	
	public void add(int index, E obj)
	{
		// Insertion at an index still evicts the head, so after eviction the index refers to the
		// shortened list.
		if (size() == maxSize)
		{
			removeFirst();
		}
		super.add(index, obj);
	}

	public void addFirst(E object)
	{
		// Bulk and front insertion are refused so every addition passes through the eviction
		// check.
		throw new UnsupportedOperationException();
	}

	public void addLast(E obj)
	{
		add(obj);
	}

	public boolean addAll(Collection<? extends E> collection)
	{
		throw new UnsupportedOperationException();
	}

	public boolean addAll(int location, Collection<? extends E> collection)
	{
		throw new UnsupportedOperationException();
	}
	/**
	 * Returns a string that represents the current object.
	 * 
	 * @return A string that represents the current object.
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
    	for (E obj : this)
    	{
    		// Elements are concatenated with no separator; a null element throws.
    		result.append(obj.toString());
    	}
    	return result.toString();
	}
}
