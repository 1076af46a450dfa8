/*
 * A clock that only carries a name; equality is by identity.
 */
package zephyr.plugin.core.api.synchronization;

/**
 * A named clock: what is advertised and monitored against it is kept per clock.
 */
public class Clock {
  private final String name;

  public Clock(String name) { this.name = name; }

  public String name() { return name; }
}
