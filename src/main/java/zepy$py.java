/*
 * Defines a Python module on the Jython runtime that registers sampled values with Zephyr. When
 * the module body runs, it imports Zephyr and Clock and binds four functions, advertise, monfunc,
 * monattr and clock, into the module namespace. The constructor builds one PyCode per body and
 * tags each with an index, and call_function uses that index to route execution back to the
 * matching Java method, so the constructor must run before any code object is executed. monfunc
 * and monattr fetch a synchronized monitor for a clock and add a label with a zero-argument
 * function that returns a float sample. The captured values live in closure cells so those sampler
 * functions can still read them after the registering call has returned.
 */
import org.python.compiler.APIVersion;
import org.python.compiler.MTime;
import org.python.core.CodeBootstrap;
import org.python.core.CodeLoader;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunction;
import org.python.core.PyFunctionTable;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyRunnableBootstrap;
import org.python.core.PyString;
import org.python.core.ThreadState;
import org.python.core.imp;

@APIVersion(32)
@MTime(1341760918000L)
public class zepy$py extends PyFunctionTable implements PyRunnable {
    /**
     * Every construction overwrites this field and all the static code objects below, and each
     * code object is built with this instance as its function table.
     */
    static zepy$py instance;
    static PyString FILENAME;
    static PyString DEFAULT_CLOCK_NAME;
    static PyCode moduleCode;
    static PyCode advertiseCode;
    static PyCode monfuncCode;
    static PyCode monfuncLambdaCode;
    static PyCode monattrCode;
    static PyCode monattrGetterLambdaCode;
    static PyCode monattrGetattrLambdaCode;
    static PyCode clockCode;

    public PyObject moduleBody(PyFrame frame, ThreadState threadState) {
        frame.setline(1);
        String[] importNames = new String[]{"Zephyr"};
        PyObject imported = imp.importFrom("zephyr.plugin.core.api", importNames, frame, imp.DEFAULT_LEVEL)[0];
        frame.setlocal("Zephyr", imported);
        frame.setline(2);
        importNames = new String[]{"Clock"};
        imported = imp.importFrom("zephyr.plugin.core.api.synchronization", importNames, frame, imp.DEFAULT_LEVEL)[0];
        frame.setlocal("Clock", imported);
        frame.setline(5);
        // advertise gets no defaults, so callers must pass both clock and obj.
        PyObject[] noDefaults = Py.EmptyObjects;
        PyCode code = advertiseCode;
        PyObject function = new PyFunction(frame.f_globals, noDefaults, code, (PyObject)null);
        frame.setlocal("advertise", function);
        frame.setline(8);
        // A single default of None binds to the last parameter, name, because monfuncCode takes
        // three arguments; callers may therefore pass only clock and func.
        PyObject[] defaults = new PyObject[]{frame.getname("None")};
        code = monfuncCode;
        function = new PyFunction(frame.f_globals, defaults, code, (PyObject)null);
        frame.setlocal("monfunc", function);
        frame.setline(12);
        defaults = new PyObject[]{frame.getname("None")};
        code = monattrCode;
        function = new PyFunction(frame.f_globals, defaults, code, (PyObject)null);
        frame.setlocal("monattr", function);
        frame.setline(19);
        // The only default goes to clockName, so calling clock() with no arguments passes "NoName"
        // to Clock.
        defaults = new PyObject[]{zepy$py.DEFAULT_CLOCK_NAME};
        code = clockCode;
        function = new PyFunction(frame.f_globals, defaults, code, (PyObject)null);
        frame.setlocal("clock", function);
        frame.f_lasti = -1;
        return Py.None;
    }

    public PyObject advertise(PyFrame frame, ThreadState threadState) {
        frame.setline(6);
        // The result of Zephyr.advertise is discarded, and the function returns None.
        frame.getglobal("Zephyr").__getattr__("advertise").__call__(threadState, frame.getlocal(0), frame.getlocal(1));
        frame.f_lasti = -1;
        return Py.None;
    }

    public PyObject monfunc(PyFrame frame, ThreadState threadState) {
        // Parameter slot 1 (func) is moved into cell 0 so the sampler built below shares it
        // through its closure.
        frame.to_cell(1, 0);
        frame.setline(9);
        // The monitor is looked up from the clock argument in local 0 and kept in local 3.
        PyObject monitor = frame.getglobal("Zephyr").__getattr__("getSynchronizedMonitor").__call__(threadState, frame.getlocal(0));
        frame.setlocal(3, monitor);
        frame.setline(10);
        PyObject add = frame.getlocal(3).__getattr__("add");
        frame.setline(10);
        PyObject label = frame.getlocal(2)._is(frame.getglobal("None"));
        // Without an explicit name the function's own __name__ is the label
        if(label.__nonzero__()) {
            label = frame.getderef(0).__getattr__("__name__");
        } else {
            label = frame.getlocal(2);
        }

        frame.setline(10);
        // The sampler takes no arguments and closes over cell 0. For example, monfunc(c, f) adds
        // the label f.__name__ with a function that returns float(f()).
        add.__call__(threadState, label, new PyFunction(frame.f_globals, Py.EmptyObjects, monfuncLambdaCode, new PyObject[]{frame.getclosure(0)}));
        frame.f_lasti = -1;
        return Py.None;
    }

    public PyObject monfuncLambda(PyFrame frame, ThreadState threadState) {
        frame.setline(10);
        // Each sample calls func again, and float() raises if the result is not a number or
        // numeric string.
        PyObject result = frame.getglobal("float").__call__(threadState, frame.getderef(0).__call__(threadState));
        frame.f_lasti = -1;
        return result;
    }

    public PyObject monattr(PyFrame frame, ThreadState threadState) {
        // Cells follow the cellvar order attr, name, obj: parameter slot 2 (name) becomes cell 1
        // and slot 1 (obj) becomes cell 2, while cell 0 is filled with attr at zepy.py line 14.
        frame.to_cell(2, 1);
        frame.to_cell(1, 2);
        frame.setline(13);
        PyObject monitor = frame.getglobal("Zephyr").__getattr__("getSynchronizedMonitor").__call__(threadState, frame.getlocal(0));
        frame.setlocal(4, monitor);
        frame.setline(14);
        // The attribute is read once at registration and kept in cell 0; if obj has no such
        // attribute, getattr raises and nothing is added to the monitor.
        PyObject attr = frame.getglobal("getattr").__call__(threadState, frame.getderef(2), frame.getderef(1));
        frame.setderef(0, attr);
        frame.setline(15);
        frame.setline(15);
        // Callable attributes are invoked; plain ones are re-read on every sample
        PyFunction monitored;
        if(frame.getglobal("callable").__call__(threadState, frame.getderef(0)).__nonzero__()) {
            frame.setline(15);
            PyCode getterCode = monattrGetterLambdaCode;
            // This sampler closes over cell 0 only, so it calls the value captured above; a bound
            // method obj.size yields float(obj.size()) on each sample.
            monitored = new PyFunction(frame.f_globals, Py.EmptyObjects, getterCode, new PyObject[]{frame.getclosure(0)});
        } else {
            frame.setline(16);
            PyCode getattrCode = monattrGetattrLambdaCode;
            // Cells are passed as 2 then 1 (obj, name) to match this lambda's free-variable order,
            // so inside it deref 0 is obj and deref 1 is name.
            monitored = new PyFunction(frame.f_globals, Py.EmptyObjects, getattrCode, new PyObject[]{frame.getclosure(2), frame.getclosure(1)});
        }

        frame.setlocal(5, monitored);
        frame.setline(17);
        PyObject add = frame.getlocal(4).__getattr__("add");
        frame.setline(17);
        // label is parameter 3 with a default of None; when it is omitted, the attribute name is
        // the label, so monattr(c, o, "x") registers under "x".
        PyObject label = frame.getlocal(3)._is(frame.getglobal("None"));
        if(label.__nonzero__()) {
            label = frame.getderef(1);
        } else {
            label = frame.getlocal(3);
        }

        add.__call__(threadState, label, frame.getlocal(5));
        frame.f_lasti = -1;
        return Py.None;
    }

    public PyObject monattrGetterLambda(PyFrame frame, ThreadState threadState) {
        frame.setline(15);
        PyObject result = frame.getglobal("float").__call__(threadState, frame.getderef(0).__call__(threadState));
        frame.f_lasti = -1;
        return result;
    }

    public PyObject monattrGetattrLambda(PyFrame frame, ThreadState threadState) {
        frame.setline(16);
        // Unlike the getter sampler, this re-reads the attribute from obj at every sample, so
        // later reassignments of obj.name are seen.
        PyObject result = frame.getglobal("float").__call__(threadState, frame.getglobal("getattr").__call__(threadState, frame.getderef(0), frame.getderef(1)));
        frame.f_lasti = -1;
        return result;
    }

    public PyObject clock(PyFrame frame, ThreadState threadState) {
        frame.setline(20);
        // Returns the new Clock built from clockName, so the caller receives the clock object
        // itself.
        PyObject result = frame.getglobal("Clock").__call__(threadState, frame.getlocal(0));
        frame.f_lasti = -1;
        return result;
    }

    public zepy$py(String filename) {
        instance = this;
        // FILENAME is set from a constant, while the code objects below use the constructor's
        // filename argument.
        FILENAME = PyString.fromInterned("/Users/jdoe/Research/Coding/zephyr/zephyr.plugin.jython/pysrc/zepy.py");
        DEFAULT_CLOCK_NAME = PyString.fromInterned("NoName");
        // The ninth argument of each newCode is the index that call_function switches on, so these
        // indices must stay in step with the cases there.
        moduleCode = Py.newCode(0, new String[0], filename, "<module>", 0, false, false, instance, 0, null, null, 0, 4096);
        String[] varNames = new String[]{"clock", "obj"};
        advertiseCode = Py.newCode(2, varNames, filename, "advertise", 5, false, false, instance, 1, null, null, 0, 4097);
        varNames = new String[]{"clock", "func", "name", "monitor"};
        // "func" is a cell variable so the lambda built at zepy.py line 10 can read it after monfunc
        // returns.
        monfuncCode = Py.newCode(3, varNames, filename, "monfunc", 8, false, false, instance, 2, new String[]{"func"}, null, 0, 4097);
        varNames = new String[0];
        monfuncLambdaCode = Py.newCode(0, varNames, filename, "<lambda>", 10, false, false, instance, 3, null, new String[]{"func"}, 0, 4097);
        varNames = new String[]{"clock", "obj", "name", "label", "monitor", "monitored", "attr"};
        // The cell names attr, name and obj fix the cell indices 0, 1 and 2 that monattr reads and
        // writes.
        monattrCode = Py.newCode(4, varNames, filename, "monattr", 12, false, false, instance, 4, new String[]{"attr", "name", "obj"}, null, 1, 4097);
        varNames = new String[0];
        monattrGetterLambdaCode = Py.newCode(0, varNames, filename, "<lambda>", 15, false, false, instance, 5, null, new String[]{"attr"}, 0, 4097);
        varNames = new String[0];
        // The free variables are listed as obj, name, which fixes the closure order monattr must
        // pass.
        monattrGetattrLambdaCode = Py.newCode(0, varNames, filename, "<lambda>", 16, false, false, instance, 6, null, new String[]{"obj", "name"}, 0, 4097);
        varNames = new String[]{"clockName"};
        clockCode = Py.newCode(1, varNames, filename, "clock", 19, false, false, instance, 7, null, null, 0, 4097);
    }

    public PyCode getMain() {
        return moduleCode;
    }

    public static void main(String[] args) throws Exception {
        // main builds an instance and runs the module body with the command-line arguments.
        Py.runMain(CodeLoader.createSimpleBootstrap(new zepy$py("zepy$py").getMain()), args);
    }

    public static CodeBootstrap getCodeBootstrap() {
        // The bootstrap creates the class reflectively through its String constructor.
        return PyRunnableBootstrap.getFilenameConstructorReflectionBootstrap(zepy$py.class);
    }

    // Maps a code object's function index to its compiled body
    public PyObject call_function(int index, PyFrame frame, ThreadState threadState) {
        switch(index) {
            case 0:
                return this.moduleBody(frame, threadState);
            case 1:
                return this.advertise(frame, threadState);
            case 2:
                return this.monfunc(frame, threadState);
            case 3:
                return this.monfuncLambda(frame, threadState);
            case 4:
                return this.monattr(frame, threadState);
            case 5:
                return this.monattrGetterLambda(frame, threadState);
            case 6:
                return this.monattrGetattrLambda(frame, threadState);
            case 7:
                return this.clock(frame, threadState);
            default:
                // An index with no matching body returns null instead of raising.
                return null;
        }
    }
}
