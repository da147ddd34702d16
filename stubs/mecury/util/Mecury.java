/*
 * Stand-in for the mecury framework's module contract, which is not published.
 */
package mecury.util;

public interface Mecury<T>
{
	void hello(T context) throws Exception;

	void bye();
}
