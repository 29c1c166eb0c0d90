package org.restlet.data;

/**
 * Stand-in for Restlet's org.restlet.data.Method (Restlet isn't served by Maven Central): an HTTP method by
 * its name, as HTTPCORSHeaders collects the allowed methods of a CORS header.
 */
public final class Method
{
	private final String name;

	private Method(String name)
	{
		this.name = name;
	}

	/**
	 * Restlet returns its shared constant for a known name, but this stub always builds a new
	 * Method, so compare with equals, not ==.
	 */
	public static Method valueOf(String name)
	{
		return name == null ? null : new Method(name);
	}

	public String getName()
	{
		return name;
	}

	public boolean equals(Object other)
	{
		return other instanceof Method && ((Method)other).name.equals(name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
