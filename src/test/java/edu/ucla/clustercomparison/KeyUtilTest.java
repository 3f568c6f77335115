/*
 * Checks that loadKey reads explicit weights, gives a cluster with no weight 1.0, skips a blank
 * line and keeps an instance with no clusters as an empty map.
 */
package edu.ucla.clustercomparison;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyUtilTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void readsWeightsDefaultWeightAndEmptyInstances() throws Exception
  {
    File key = folder.newFile("key");
    // The second line is blank, and the third mixes leading spaces, double spaces and a tab, all
    // of which the whitespace split must absorb.
    Files.writeString(key.toPath(),
        "bank.n bank.n.1 money/0.7 river/0.3\n\n  bank.n  bank.n.2\triver\nbank.n bank.n.3\n");

    Map<String, Map<String, Map<String, Double>>> loaded = KeyUtil.loadKey(key.getPath());

    assertEquals(Map.of("bank.n", Map.of(
        "bank.n.1", Map.of("money", 0.7, "river", 0.3),
        "bank.n.2", Map.of("river", 1.0),
        "bank.n.3", Map.of())), loaded);
  }
}
