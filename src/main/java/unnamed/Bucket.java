/*
 * Plain holder of a current item with start, end, count and flags fields.
 */
package unnamed;

public class Bucket {
	public Item2 current;

	int start;

	int end;

	int count;

	int flags;
}
