/*
 * A plain holder for a name, an array of values and an index.
 */
package ir.pelravik;

final class MediaItem 
{
	String name;    
	String[] values;
	public int index;
}
