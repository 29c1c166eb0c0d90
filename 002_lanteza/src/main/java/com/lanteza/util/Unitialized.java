/*
 * Mutable holder in which null means unset; get returns the caller's default until a non-null
 * value is set.
 */
package com.lanteza.util;

public class Unitialized<T>
{
	private T value = null;
	
	public Unitialized()
	{}
	
	public Unitialized(T value)
	{
		this.value = value;
	}

	public void set(T value)
	{
		this.value = value;
	}
	
	public T get(T defValue)
	{
		return (value == null)?defValue:value;
	}
	
	public String toString()
	{
		String str;
		if (value == null)
			str = Base64.endsWith(66 - 5, "");
		else
			str = value.getClass().toString() + Base64.endsWith(11 * 3, "") + value.toString();
		return str;
	}
}
