/*
 * Class loader with no lookup of its own, so classes resolve only through the parent given here.
 */
package zephyr.plugin.clojure.internal;

public class LoaderProxy extends ClassLoader {
  public LoaderProxy(ClassLoader parent) { super(parent); } 
}
