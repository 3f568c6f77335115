/*
 * Parses a whole key file into nested maps keyed by term, then instance id, then cluster, with
 * each cluster's weight as the value. Each line is split into fields and filed under its term and
 * instance, and its remaining fields become weighted clusters.
 */
package edu.ucla.clustercomparison;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/******************************************************************************************
 * Reads key files: one instance a line, fields split on whitespace, as
 * "term instance-id cluster[/weight] [cluster[/weight] ...]"; a cluster written without a
 * weight weighs 1.0
 ******************************************************************************************/
public class KeyUtil
{
  /****************************************************************************************
   * Loads a key file
   *
   * @param path the key file
   * @return a map of term -> instance id -> cluster id -> weight
   ****************************************************************************************/
  public static Map<String, Map<String, Map<String, Double>>> loadKey(String path)
      throws IOException
  {
    Map<String, Map<String, Map<String, Double>>> key =
        new HashMap<String, Map<String, Map<String, Double>>>();
    for(String line : Files.readAllLines(Paths.get(path))) {
      // Trimming first means a blank line yields a single empty field, caught below, and leading
      // spaces do not produce an empty first field.
      String[] fields = line.trim().split("\\s+");
      // skip blank lines
      if(fields[0].isEmpty()) continue;
      // The cluster map is put in place before it is filled, so an instance with no cluster fields
      // still appears with an empty map. A repeated term and instance pair replaces the map from
      // the earlier line.
      Map<String, Double> clusters = new HashMap<String, Double>();
      key.computeIfAbsent(fields[0], t -> new HashMap<String, Map<String, Double>>())
          .put(fields[1], clusters);
      for(int i=2; i<fields.length; i++) {
        // lastIndexOf splits at the final slash, so "a/b/0.5" gives cluster "a/b" with weight 0.5;
        // a weight that is not a number makes parseDouble throw NumberFormatException.
        int slash = fields[i].lastIndexOf('/');
        if(slash < 0)
          clusters.put(fields[i], 1.0);
        else
          clusters.put(fields[i].substring(0, slash),
              Double.parseDouble(fields[i].substring(slash+1)));
      }
    }
    return key;
  }
}
