/*
 * Contract for receiving a map of named parameter values.
 */
package app.params;

import java.util.Map;

public interface ParamsConsumer {

    void accept(final Map<String, Object> params);

}
