/*
 * Keeps registries keyed by clock: objects advertised with each clock, and one lazily created
 * monitor per clock.
 */
package zephyr.plugin.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zephyr.plugin.core.api.synchronization.Clock;

/**
 * Keeps, per clock, the objects advertised with it and its one monitor.
 */
public class Zephyr {
  /**
   * Clock has no equals or hashCode, so two clocks with the same name are still separate keys.
   */
  private static final Map<Clock, List<Object>> advertised = new HashMap<Clock, List<Object>>();
  private static final Map<Clock, Monitor> monitors = new HashMap<Clock, Monitor>();

  public static synchronized void advertise(Clock clock, Object drawn) {
    if (!advertised.containsKey(clock))
      advertised.put(clock, new ArrayList<Object>());
    advertised.get(clock).add(drawn);
  }

  /**
   * The objects advertised with the clock, in the order advertised.
   */
  public static synchronized List<Object> advertised(Clock clock) {
    List<Object> drawn = advertised.get(clock);
    // Returns a copy, so callers cannot change the stored list; an unknown clock gives a fresh
    // empty list.
    return drawn == null ? new ArrayList<Object>() : new ArrayList<Object>(drawn);
  }

  public static synchronized Monitor getSynchronizedMonitor(Clock clock) {
    // The monitor is made on first request and reused afterwards, so every caller for one clock
    // adds to and reads the same monitor.
    if (!monitors.containsKey(clock))
      monitors.put(clock, new Monitor());
    return monitors.get(clock);
  }
}
