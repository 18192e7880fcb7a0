/*
 * Sends the MQTT service's debug, error and exception traces to the Android log, under the tag the
 * service gives.
 */
package galvabex.com.maxsmarthome;

import android.util.Log;

import org.eclipse.paho.android.service.MqttTraceHandler;

/**
 * Writes the MQTT service's trace to the log.
 */
public class MqttTraceCallback implements MqttTraceHandler {

    @Override
    public void traceDebug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void traceError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        // Passing the exception logs its stack trace as well.
        Log.e(tag, message, e);
    }
}
