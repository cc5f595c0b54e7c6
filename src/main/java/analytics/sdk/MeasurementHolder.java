/*
 * Implements MeasurementConnector; its constructor rejects a null AppMeasurementSdk with a
 * NullPointerException, and a volatile static field can hold one shared connector.
 */
package analytics.sdk;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.concurrent.ConcurrentHashMap;

public class MeasurementHolder implements MeasurementConnector {
    public static volatile MeasurementConnector instance = null;

    public MeasurementHolder(AppMeasurementSdk appMeasurementSdk) {
        if (appMeasurementSdk != null) {
            new ConcurrentHashMap<>();
        } else {
            throw new NullPointerException("null reference");
        }
    }
}
