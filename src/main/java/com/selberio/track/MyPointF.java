package com.selberio.track;

/**
 * A point of a touch trace.
 */
public class MyPointF
{
	/**
	 * Public and mutable: a point shared between holders changes for all of them.
	 */
	public float x;
	public float y;

	public MyPointF(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
