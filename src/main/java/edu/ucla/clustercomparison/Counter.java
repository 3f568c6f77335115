/*
 * Keeps a running tally for each element by extending HashMap, so counts are read with ordinary
 * map calls; an element that was never counted has no entry, so get returns null rather than 0.
 */
package edu.ucla.clustercomparison;

import java.util.Collection;
import java.util.HashMap;

/******************************************************************************************
 * Counts how many times each element has been seen
 ******************************************************************************************/
public class Counter<T> extends HashMap<T, Integer>
{
  /****************************************************************************************
   * Adds one to the count of each of the given elements
   ****************************************************************************************/
  public void countAll(Collection<? extends T> elements)
  {
    // merge stores 1 for a new element and otherwise adds 1 to its count, so a collection holding
    // x twice raises x's count by 2.
    for(T t : elements)
      merge(t, 1, Integer::sum);
  }
}
