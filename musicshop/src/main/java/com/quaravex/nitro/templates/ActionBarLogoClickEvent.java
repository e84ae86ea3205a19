package com.quaravex.nitro.templates;

/**
 * Carries no data; the type alone signals a logo click.
 */
class ActionBarLogoClickEvent {
    //Marker Class
}
