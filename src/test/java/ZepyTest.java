/*
 * Drives the Python module zepy through a Jython interpreter and checks the effects on the Java
 * registries in Zephyr. Each test builds a fresh interpreter whose setup makes a holder object and
 * a new clock. The registries are static and outlive each test, but every test uses its own new
 * clock, so results do not leak between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

import zephyr.plugin.core.api.Zephyr;
import zephyr.plugin.core.api.synchronization.Clock;

/**
 * Runs Python that imports the compiled module zepy, as a Jython script would.
 */
public class ZepyTest {
  private final PythonInterpreter python = new PythonInterpreter();

  public ZepyTest() {
    // The holder has a plain attribute rate of 0.5 and a method count returning 3; the clock c is
    // made without a name.
    python.exec("import zepy\nclass Holder:\n  rate = 0.5\n  def count(self):\n    return 3\nh = Holder()\nc = zepy.clock()\n");
  }

  private Clock clock(String name) {
    // Converts the named Python variable to the Java Clock it holds.
    return python.get(name, Clock.class);
  }

  private String read(String clockName) {
    // The map's text keeps insertion order, for example {loss=2.0, rate=1.5}.
    return Zephyr.getSynchronizedMonitor(clock(clockName)).read().toString();
  }

  private void assertRaises(PyObject type, String code) {
    try {
      python.exec(code);
      // fail throws an AssertionError, not a PyException, so it is not caught below.
      fail();
    } catch (PyException e) {
      assertTrue(e.match(type));
    }
  }

  @Test
  public void clockIsNamed() {
    python.exec("named = zepy.clock('train')");
    assertEquals("train", clock("named").name());
    // A clock made without a name is called NoName.
    assertEquals("NoName", clock("c").name());
  }

  @Test
  public void advertiseKeepsTheObjectWithItsClock() {
    python.exec("other = zepy.clock()\nzepy.advertise(c, h)");
    List<Object> advertised = Zephyr.advertised(clock("c"));
    assertEquals(1, advertised.size());
    assertSame(python.get("h"), advertised.get(0));
    assertTrue(Zephyr.advertised(clock("other")).isEmpty());
  }

  @Test
  public void monfuncLabelsByFunctionNameOrGivenName() {
    python.exec("def loss():\n  return 2\nzepy.monfunc(c, loss)\nzepy.monfunc(c, lambda: '1.5', 'rate')");
    // The int 2 becomes 2.0 and the string '1.5' becomes 1.5; the first label comes from the
    // function's name.
    assertEquals("{loss=2.0, rate=1.5}", read("c"));
  }

  @Test
  public void monattrRereadsPlainAndCallsCallableAttributes() {
    python.exec("zepy.monattr(c, h, 'rate')\nzepy.monattr(c, h, 'count', 'done')");
    // The callable count is called at each read, giving 3.0; rate is read as a plain value.
    assertEquals("{rate=0.5, done=3.0}", read("c"));
    python.exec("h.rate = 0.25");
    // Changing h.rate shows up at the next read, so the attribute is looked up again at each read,
    // not copied.
    assertEquals("{rate=0.25, done=3.0}", read("c"));
  }

  @Test
  public void mainRunsTheModuleAsAScript() throws Exception {
    zepy$py.main(new String[0]);
    PyObject main = Py.getSystemState().modules.__getitem__(Py.newString("__main__"));
    for (String function : new String[] { "advertise", "monfunc", "monattr", "clock" })
      assertNotNull(main.__findattr__(function));
  }

  @Test
  public void missingAttributeFailsAtMonattr() {
    assertRaises(Py.AttributeError, "zepy.monattr(c, h, 'absent')");
    // The missing attribute raises at registration, and nothing is added to the monitor.
    assertEquals("{}", read("c"));
  }

  @Test
  public void valueThatFloatRefusesFailsWhenRead() {
    python.exec("zepy.monfunc(c, lambda: 'high', 'level')");
    // Registering 'high' succeeds; the ValueError only appears when read asks for the value.
    assertRaises(Py.ValueError, "from zephyr.plugin.core.api import Zephyr\nZephyr.getSynchronizedMonitor(c).read()");
  }

  @Test
  public void eachClockHasItsOwnMonitor() {
    python.exec("other = zepy.clock()\nzepy.monfunc(c, lambda: 1, 'one')");
    assertSame(Zephyr.getSynchronizedMonitor(clock("c")), Zephyr.getSynchronizedMonitor(clock("c")));
    assertNotSame(Zephyr.getSynchronizedMonitor(clock("c")), Zephyr.getSynchronizedMonitor(clock("other")));
    // Registering on c leaves the other clock's monitor empty.
    assertEquals("{}", read("other"));
  }
}
