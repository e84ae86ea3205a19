package com.quaravex.android.app.music.models.view;

/**
 * View model that carries an id.
 */
public abstract class IdViewModel extends AbstractViewModel
{
    protected long id;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }
}
