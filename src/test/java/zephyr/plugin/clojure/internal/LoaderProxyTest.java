/*
 * Checks that LoaderProxy passes class and resource lookups to the loader it wraps. A known class
 * resolves to the same Class object, and a missing class raises ClassNotFoundException.
 */
package zephyr.plugin.clojure.internal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LoaderProxyTest {
  @Test
  public void resolvesThroughItsParent() throws Exception {
    ClassLoader parent = getClass().getClassLoader();
    LoaderProxy proxy = new LoaderProxy(parent);
    // assertSame shows the parent's own Class object comes back, not a copy defined again.
    assertSame(LoaderProxyTest.class, proxy.loadClass(LoaderProxyTest.class.getName()));
    assertNotNull(proxy.getResource("zephyr/plugin/clojure/internal/LoaderProxy.class"));
  }

  @Test(expected = ClassNotFoundException.class)
  public void unknownClassIsNotFound() throws Exception {
    // No such class exists, so the lookup must throw.
    new LoaderProxy(getClass().getClassLoader()).loadClass("zephyr.plugin.clojure.internal.Absent");
  }
}
