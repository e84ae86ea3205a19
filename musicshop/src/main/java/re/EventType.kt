/*
 * Each type supplies its label and the property keys that buildEvent uses for category and action.
 */
package re

enum class EventType(val typeName: String, val category: String, val title: String) {

    View("View", "Page Category", "Page Title"),

    Event("Event", "Event Category", "Event Action");
}
