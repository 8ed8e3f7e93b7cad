/*
 * Holds publish operations while a reauthorization runs; execute runs them in the order added,
 * then empties the list.
 */
package com.valnero.unityandroidfb;

import java.util.ArrayList;
import java.util.List;

public class PendingOperations {
	private List<Runnable> operations = new ArrayList<Runnable>();
	
	public synchronized void addOperation(Runnable op)
	{
		operations.add(op);
	}
	
	public synchronized void execute()
	{
		for (final Runnable op : operations)
		{
			// If an operation throws, the later ones are skipped and the list is not cleared.
			op.run();
		}
		operations.clear();
	}
	
	public synchronized boolean hasOperations()
	{
		return operations.size() > 0;
	}
}
