/*
 * Contract for turning a map of named parameters into a string.
 */
package app.params;

import java.util.Map;

public interface ParamsRenderer {

    String render(final Map<String, Object> params);

}
