/*
 * Stands in for the front end in tests: call looks up a channel on the activity by its prefixed
 * name, sends one method call, and returns the Recorder that caught the reply.
 */
package ru.evvora.pros23_secure_access;

import java.util.Map;

import unnamed.MethodCall;
import unnamed.MethodResult;

/** Plays the front end: calls a channel of the activity and records the answer. */
public final class Recorder implements MethodResult {
    /**
     * Counts every reply of any kind, so a test can see that there is no answer yet or exactly
     * one.
     */
    public int answers;
    public Object value;
    public String errorCode;
    public boolean notImplemented;

    public static Recorder call(MainActivity activity, String channel, String method, Map<String, ?> arguments) {
        Recorder recorder = new Recorder();
        activity.channels.get("ru.evvora.pros23/" + channel).onMethodCall(new MethodCall(method, arguments), recorder);
        return recorder;
    }

    @Override
    public void success(Object result) {
        answers++;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answers++;
        errorCode = code;
    }

    @Override
    public void notImplemented() {
        answers++;
        notImplemented = true;
    }
}
