/*
 * Maps elements to dense indices from 0 to size-1 and back again: index assigns an index the first
 * time it sees an element, and find reverses it. The map and the list stay in step because every
 * new element is added to both at once.
 */
package edu.ucla.clustercomparison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/******************************************************************************************
 * Gives each distinct element a stable index, in the order the elements are first seen
 ******************************************************************************************/
public class Indexer<T>
{
  /**
   * Forward lookup; each stored value is that element's position in elements, so the two
   * collections always agree.
   */
  private final Map<T, Integer> indices = new HashMap<T, Integer>();
  private final List<T> elements = new ArrayList<T>();

  /****************************************************************************************
   * Returns the index of t, giving it the next free index if it has not been seen before
   ****************************************************************************************/
  public int index(T t)
  {
    Integer i = indices.get(t);
    if(i == null) {
      // The next index is the list size before the add, so the first three distinct elements get
      // 0, 1 and 2, and a repeat gets its old index back.
      i = elements.size();
      indices.put(t, i);
      elements.add(t);
    }
    return i;
  }

  /****************************************************************************************
   * Returns the element that holds index i
   ****************************************************************************************/
  public T find(int i)
  {
    // Valid only for i from 0 to size()-1; any other value makes List.get throw
    // IndexOutOfBoundsException.
    return elements.get(i);
  }

  /****************************************************************************************
   * Returns the number of elements indexed
   ****************************************************************************************/
  public int size()
  {
    return elements.size();
  }
}
