/*
 * A callback that yields one double on demand.
 */
package zephyr.plugin.core.api;

/**
 * A source of one value, read each time the monitor is read.
 */
public interface Monitored {
  double monitoredValue();
}
