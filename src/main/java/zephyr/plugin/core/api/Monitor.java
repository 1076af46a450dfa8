/*
 * Keeps labelled value sources in insertion order and reads them together; add and read share one
 * lock, so a read never sees a half-added entry.
 */
package zephyr.plugin.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds labelled sources in the order they were added.
 */
public class Monitor {
  private final Map<String, Monitored> monitored = new LinkedHashMap<String, Monitored>();

  public synchronized void add(String label, Monitored monitored) { this.monitored.put(label, monitored); }

  /**
   * Each label with the value its source gives now.
   */
  public synchronized Map<String, Double> read() {
    Map<String, Double> values = new LinkedHashMap<String, Double>();
    // Each source is asked for its value during this read, so a source that changed since it was
    // added gives its newest value.
    for (Map.Entry<String, Monitored> entry : monitored.entrySet())
      values.put(entry.getKey(), entry.getValue().monitoredValue());
    return values;
  }
}
