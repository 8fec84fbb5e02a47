/*
 * Feeds trace events into a call recorder. Entry and exit pass straight through, a resource is
 * announced as a resource node, and alwaysRun is forwarded. A hierarchy event is widened to every
 * currently loaded subtype of the given types, and each name is announced as a class node. The
 * instrumentation handle is used only for that scan of loaded classes.
 */
package harness.callgraph.instrumentation.dispatcher;

import harness.callgraph.boot.TraceDispatcher;
import harness.callgraph.graph.CallRecorder;
import harness.callgraph.graph.StackNode;
import harness.callgraph.instrumentation.advice.MethodStackNode;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;

public class RecordingDispatcher extends TraceDispatcher {

    private final Instrumentation instrumentation;
    private final CallRecorder recorder;

    public RecordingDispatcher(Instrumentation instrumentation, CallRecorder recorder) {
        this.instrumentation = instrumentation;
        this.recorder = recorder;
    }

    @Override
    public String enter(String node) {
        return recorder.beforeMethod(node);
    }

    @Override
    public void exit(String previous) {
        recorder.afterMethod(previous);
    }

    @Override
    public void resource(String name) {
        recorder.announce(StackNode.ofResource(name));
    }

    @Override
    public void hierarchy(String type, String method, String signature, Class<?>[] types) {
        // Seeds the set with the given types, so they are announced even when they are not among
        // the loaded classes; the set also collapses a class that matches several bases into one
        // entry.
        HashSet<String> candidates = new HashSet<String>();
        for (Class<?> base : types) {
            candidates.add(base.getName());
        }
        // Every loaded class that is a subtype of one of the given types
        for (Class<?> candidate : instrumentation.getAllLoadedClasses()) {
            for (Class<?> base : types) {
                // isAssignableFrom holds for the base itself and for its subclasses or
                // implementers; for example, base java.util.List adds a loaded
                // java.util.ArrayList.
                if (base.isAssignableFrom(candidate)) {
                    candidates.add(candidate.getName());
                }
            }
        }
        for (String candidate : candidates) {
            recorder.announce(toNode(candidate));
        }
    }

    @Override
    public void alwaysRun() {
        recorder.alwaysRun();
    }

    private static String toNode(String name) {
        // Splits at the last dot, so java.util.ArrayList gives package java.util and simple part
        // ArrayList; a name with no dot gets a null package and is used whole.
        int index = name.lastIndexOf('.');
        String packageName = index == -1 ? null : name.substring(0, index);
        String className = MethodStackNode.StackNodeValueMapping.crop(index == -1 ? name : name.substring(index + 1));
        return StackNode.ofClass(packageName, className, false);
    }
}
